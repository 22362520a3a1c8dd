package com.mathworks.peermodel;

/**
 * Used with PeerNode.accept to walk a subtree.
 */
public interface PeerNodeVisitor {

    /**
     * Call the visitor on a tree node.
     *
     * @param node The tree node (Property Model) to visit while traversing the tree.
     */
    public void visit(final PeerNode node);

    /**
     * Variant whose visit result decides whether traversal continues.
     */
    public interface Cancellable {

        /**
         * Call the visitor on a tree node.
         *
         * @param node The tree node (Property Model) to visit while traversing the tree.
         * @return True if no error was thrown, otherwise False.
         */
        public boolean visit(final PeerNode node);
    }
}
