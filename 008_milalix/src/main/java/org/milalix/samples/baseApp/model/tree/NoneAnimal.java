package org.milalix.samples.baseApp.model.tree;

import java.util.ArrayList;

public class NoneAnimal {

    private String name;
    private ArrayList subCategories;

    public NoneAnimal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(ArrayList subCategories) {
        this.subCategories = subCategories;
    }

    public String toString() {
        return name;
    }
}
