// Replacement of the recyclerview-fastscroll library (com.futuremind): an adapter giving the
// title shown in the scroller's bubble.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
