// Stand-in of Paper's org.bukkit.block.data.Ageable for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.block.data;

import org.bukkit.Material;

/** Block data with an age from 0 to a per-material maximum (crops). */
public class Ageable extends BlockData {
    private final int maximumAge;
    private int age;

    public Ageable(Material material, int maximumAge) {
        super(material);
        this.maximumAge = maximumAge;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        if (age < 0 || age > maximumAge) {
            throw new IllegalArgumentException("age " + age + " is not in 0.." + maximumAge);
        }
        this.age = age;
    }

    public int getMaximumAge() {
        return maximumAge;
    }

    @Override
    protected String properties() {
        return "age=" + age;
    }
}
