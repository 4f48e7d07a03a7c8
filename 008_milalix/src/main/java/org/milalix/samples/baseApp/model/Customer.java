package org.milalix.samples.baseApp.model;

public class Customer {

    private String name;
    private String[] phones;
    private String address;

    public Customer(String name, String[] phones, String address) {
        this.name = name;
        this.phones = phones;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getPhones() {
        return phones;
    }

    public void setPhones(String[] phones) {
        this.phones = phones;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String toString() {
        return name;
    }
}
