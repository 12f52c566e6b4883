// Stand-in for the platform's out-parameter holder.
package kd.bos.dataentity;

public class RefObject<T> {

    public T argvalue;

    public RefObject(T argvalue) {
        this.argvalue = argvalue;
    }
}
