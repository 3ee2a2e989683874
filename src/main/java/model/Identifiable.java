/*
 * Gives implementing objects an integer id readable through getId().
 */
package model;

public interface Identifiable {
    int getId();
}
