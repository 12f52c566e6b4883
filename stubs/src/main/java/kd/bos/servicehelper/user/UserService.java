// Stand-in for the platform's user service of filter building (the current user); nothing asks it here.
package kd.bos.servicehelper.user;

public class UserService {
}
