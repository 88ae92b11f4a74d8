/*
 * A serializable holder for one KeyCollection, which stays null until setKeyCollection is called.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class KeyCollectionInfo implements Serializable {

    private KeyCollection keyCollection;

    public KeyCollectionInfo() {
    }


    public KeyCollection getKeyCollection() {
        return keyCollection;
    }


    public void setKeyCollection(KeyCollection keyCollection) {
        this.keyCollection = keyCollection;
    }

}
