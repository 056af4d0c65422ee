package com.zendeno.testing;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * The entity that the persistence probe tests store with each persistence framework.
 */
@Entity
public class Person {
    @Id
    private long id;
    private String name;
    /**
     * Refers to another Person; the tests may pass null for a person without a boss.
     */
    @ManyToOne
    private Person boss;

    /**
     * The no-argument constructor lets the persistence frameworks create instances when they load
     * them.
     */
    public Person() {
    }

    public Person(long id, String name, Person boss) {
        this.id = id;
        this.name = name;
        this.boss = boss;
    }

    public void setName(String name) {
        this.name = name;
    }
}
