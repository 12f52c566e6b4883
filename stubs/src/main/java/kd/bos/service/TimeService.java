// Stand-in for the platform's time service of filter building (relative dates); nothing asks it here.
package kd.bos.service;

public class TimeService {
}
