/*
 * Replacement for GreenDroid's list item (GreenDroid is served by no registry): an entry of a
 * list that carries a tag. Only the members the app calls.
 */
package greendroid.widget.item;

public abstract class Item {

    private Object tag;

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
