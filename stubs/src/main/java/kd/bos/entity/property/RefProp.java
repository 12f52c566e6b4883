// Stand-in for the platform's reference property: a property of the referenced entity that a basedata field carries.
package kd.bos.entity.property;

public class RefProp {

    private final String name;

    public RefProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
