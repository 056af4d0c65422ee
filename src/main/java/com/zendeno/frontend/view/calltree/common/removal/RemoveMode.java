package com.zendeno.frontend.view.calltree.common.removal;

/**
 * The ways in which a selected node can be removed from a view.
 */
public enum RemoveMode
{
    /**
     * Labels are shown by toString, descriptions in the remove mode panel.
     */
    ALL_INVOCATIONS("All invocations", "All invocations of the selected method in this view together with " +
                                       "their entire sub-trees will be removed."),
    SUB_TREE("Sub-tree only", "Only the selected sub-tree will be removed, other invocations of the same " +
                              "method will remain untouched.");

    private String label;
    private String description;

    /**
     * Creates a new RemoveMode.
     *
     * @param label the user interface label.
     * @param description the description
     */
    RemoveMode(String label, String description)
    {
        this.label = label;
        this.description = description;
    }

    /**
     * Returns a description for the use of this remove mode.
     *
     * @return a description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Returns the user interface representation of this remove mode.
     *
     * @return the user interface representation.
     */
    @Override
    public String toString()
    {
        return label;
    }
}
