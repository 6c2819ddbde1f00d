/*
 * An abstract class with no members that adds nothing to what it inherits from EmptyLists.
 */
package app.collect;

public abstract class ListsBase extends EmptyLists {
}
