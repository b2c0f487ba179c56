/*
 * Describes where a row sits in the tree: its depth, its index among siblings, and whether its
 * children are shown.
 */
package pl.melraro.multilevellistview;

/**
 * A row's place in the tree, handed to the adapter with each view it builds.
 */
public interface ItemInfo {

    /** 0 for the top-level items. */
    int getLevel();

    /** Position among the items of the same parent. */
    int getIdxInLevel();

    boolean isExpanded();
}
