/*
 * Defines a fixed set of named composition kinds as shared constants, each identified by the label
 * its toString returns.
 */
package com.renmeren.crossfade;

public class CompositionKind {
    public static final CompositionKind overlapTemp = new CompositionKind("OverlapTemp");
    public static final CompositionKind undoRedo = new CompositionKind("UndoRedo");
    public static final CompositionKind autoLayout = new CompositionKind("AutoLayout");
    public static final CompositionKind manualLayout = new CompositionKind("ManualLayout");
    public static final CompositionKind emptyComposition = new CompositionKind("EmptyComposition");

    private String label;
    /**
     * The private constructor limits instances to the five constants above, so they can be
     * compared by reference.
     */
    private CompositionKind(String label){
        this.label = label;
    }

    @Override
    public String toString(){
        return this.label;
    }
}
