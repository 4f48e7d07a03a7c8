package org.milalix.samples.baseApp.model.tree;

import java.util.ArrayList;

public class Animal {

    private String name;
    private ArrayList childs;

    public Animal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList getChilds() {
        return childs;
    }

    public void setChilds(ArrayList childs) {
        this.childs = childs;
    }

    public String toString() {
        return name;
    }
}
