/*
 * Holds a named, identified list of integer elements, which stays non-null from construction on.
 * Equality and hashing cover the id, the name and the elements in order. Cloning builds a new set
 * through the constructor and copies the list, so the copy's list can change without touching the
 * original.
 */
package app.timer.data;

import java.util.ArrayList;

import model.Identifiable;

public final class AsanaSet implements Cloneable, Identifiable {

    public int id;

    public String name = null;

    public ArrayList<Integer> elements;

    public final ArrayList<Integer> getElements() {
        if (this.elements == null) {
            this.elements = new ArrayList<>();
        }
        return this.elements;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            final AsanaSet newDest = new AsanaSet(this.name, this.id);
            // ArrayList.clone copies the list but not its elements; Integer values are immutable,
            // so the two lists are independent.
            newDest.elements = (ArrayList<Integer>)(this.elements.clone());
            return newDest;
        } catch (Throwable e) {
            throw new CloneNotSupportedException("EllefenSetData::clone: \n" + e);
        }
    }

    @Override
    public String toString() {
        return ("EllefenSetData{"
                + "ID=" + this.id
                + ", mName='"
                + this.name
                + '\''
                + ", elements="
                + this.elements.size()
                + '}');
    }

    @Override public int getId() {
        return id;
    }

    public AsanaSet(String newName, int id) {
        super();
        this.id = id;
        // A null name is rejected here, which lets equals call name.equals without a null check.
        if (newName == null) {
            throw new NullPointerException("EllefenSetData::EllefenSetData()::"
                    + "new_name == null");
        } else {
            this.name = newName;
            // Called only for its side effect of creating the empty list, so toString, equals and
            // hashCode can use elements directly.
            this.getElements();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other != null) {
                Class otherClass = other.getClass();
                if (AsanaSet.class == otherClass) {
                    if (this.id == ((AsanaSet)other).id && this.elements.equals( ((AsanaSet)other).elements)) {
                        if (this.name.equals(((AsanaSet)other).name)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hashCode = this.id ^ this.elements.hashCode();
        // Each element is XORed in again on top of the list hash, so equal values cancel: elements
        // [3, 3] add 3 ^ 3 = 0 in this loop.
        for(Integer integer : this.elements)
            hashCode = hashCode ^ integer;
        return hashCode ^ (this.name == null ? 0 : this.name.hashCode());
    }
}
