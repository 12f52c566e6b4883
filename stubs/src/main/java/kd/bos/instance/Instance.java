// Stand-in for the platform's instance info: this JVM is the one instance, named by its process id.
package kd.bos.instance;

public class Instance {

    public static String getInstanceId() {
        return "instance-" + ProcessHandle.current().pid();
    }
}
