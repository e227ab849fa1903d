package in.mitazo.ucr10;

import java.util.List;

/**
 * Receives the results of an inventory.
 */
public interface InventoryListener {

    /** A batch of tag reads. */
    void onTags(List<Tag> tags);

    /** The inventory failed. Default: ignore. */
    default void onError(Ucr10Exception e) {
    }

    /** The inventory is over. Default: ignore. */
    default void onStopped() {
    }
}
