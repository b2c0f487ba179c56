/*
 * Resolves layout resource ids and root-view tags to the generated binding classes for eight
 * layouts. getDataBinder first maps the resource id to a small internal code through
 * INTERNAL_LAYOUT_ID_LOOKUP, then checks the root view's tag against the expected
 * "layout/<name>_0" string before building the binding. getLayoutId goes the other way, from tag
 * to resource id, through InnerLayoutIdLookup. convertBrIdToString turns BR ids back into variable
 * names, and collectDependencies adds the library's base-adapters mapper. All tables are filled
 * once in static initialisers and are only read afterwards.
 */
package com.velnobex.kpdbio;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.velnobex.kpdbio.databinding.DialogWithEditTextBindingImpl;
import com.velnobex.kpdbio.databinding.FragmentRegisterBindingImpl;
import com.velnobex.kpdbio.databinding.FragmentSearchBindingImpl;
import com.velnobex.kpdbio.databinding.ItemGlossaryBindingImpl;
import com.velnobex.kpdbio.databinding.ItemGlossaryHeaderBindingImpl;
import com.velnobex.kpdbio.databinding.ItemGlossaryWhereFoundBindingImpl;
import com.velnobex.kpdbio.databinding.ItemLoadingBindingImpl;
import com.velnobex.kpdbio.databinding.ItemSearchResultBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Internal codes start at 1 because SparseIntArray.get returns 0 for a missing key. A result
     * of 0 therefore means the layout is not one of this mapper's layouts.
     */
    private static final int LAYOUT_DIALOGWITHEDITTEXT = 1;
    private static final int LAYOUT_FRAGMENTREGISTER = 2;
    private static final int LAYOUT_FRAGMENTSEARCH = 3;
    private static final int LAYOUT_ITEMGLOSSARY = 4;
    private static final int LAYOUT_ITEMGLOSSARYHEADER = 5;
    private static final int LAYOUT_ITEMGLOSSARYWHEREFOUND = 6;
    private static final int LAYOUT_ITEMLOADING = 7;
    private static final int LAYOUT_ITEMSEARCHRESULT = 8;
    /**
     * The initial capacity of 8 matches the eight puts below. Keys are layout resource ids and
     * values are the codes above.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_with_edit_text, LAYOUT_DIALOGWITHEDITTEXT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_register, LAYOUT_FRAGMENTREGISTER);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_search, LAYOUT_FRAGMENTSEARCH);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_glossary, LAYOUT_ITEMGLOSSARY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_glossary_header, LAYOUT_ITEMGLOSSARYHEADER);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_glossary_where_found, LAYOUT_ITEMGLOSSARYWHEREFOUND);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_loading, LAYOUT_ITEMLOADING);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_result, LAYOUT_ITEMSEARCHRESULT);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // A layoutId missing from the table yields 0, so the method goes straight to the null
        // return at the end, for example for a layout handled by the dependency mapper.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            // The inflated root view carries a tag naming its layout. Only the "_0" variant of
            // each layout is recognised here.
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            } else {
                switch (localizedLayoutId) {
                    case LAYOUT_DIALOGWITHEDITTEXT:
                        // equals is called on the literal, so a tag of any type is compared
                        // without a cast. A mismatched tag throws instead of building a binding
                        // over the wrong view tree.
                        if ("layout/dialog_with_edit_text_0".equals(tag)) {
                            return new DialogWithEditTextBindingImpl(component, view);
                        }
                        throw new IllegalArgumentException("The tag for dialog_with_edit_text is invalid. Received: " + tag);
                    case LAYOUT_FRAGMENTREGISTER:
                        if ("layout/fragment_register_0".equals(tag)) {
                            return new FragmentRegisterBindingImpl(component, view);
                        }
                        throw new IllegalArgumentException("The tag for fragment_register is invalid. Received: " + tag);
                    case LAYOUT_FRAGMENTSEARCH:
                        if ("layout/fragment_search_0".equals(tag)) {
                            return new FragmentSearchBindingImpl(component, view);
                        }
                        throw new IllegalArgumentException("The tag for fragment_search is invalid. Received: " + tag);
                    case LAYOUT_ITEMGLOSSARY:
                        if ("layout/item_glossary_0".equals(tag)) {
                            return new ItemGlossaryBindingImpl(component, view);
                        }
                        throw new IllegalArgumentException("The tag for item_glossary is invalid. Received: " + tag);
                    case LAYOUT_ITEMGLOSSARYHEADER:
                        if ("layout/item_glossary_header_0".equals(tag)) {
                            return new ItemGlossaryHeaderBindingImpl(component, view);
                        }
                        throw new IllegalArgumentException("The tag for item_glossary_header is invalid. Received: " + tag);
                    case LAYOUT_ITEMGLOSSARYWHEREFOUND:
                        if ("layout/item_glossary_where_found_0".equals(tag)) {
                            return new ItemGlossaryWhereFoundBindingImpl(component, view);
                        }
                        throw new IllegalArgumentException("The tag for item_glossary_where_found is invalid. Received: " + tag);
                    case LAYOUT_ITEMLOADING:
                        if ("layout/item_loading_0".equals(tag)) {
                            return new ItemLoadingBindingImpl(component, view);
                        }
                        throw new IllegalArgumentException("The tag for item_loading is invalid. Received: " + tag);
                    case LAYOUT_ITEMSEARCHRESULT:
                        if ("layout/item_search_result_0".equals(tag)) {
                            return new ItemSearchResultBindingImpl(component, view);
                        }
                        throw new IllegalArgumentException("The tag for item_search_result is invalid. Received: " + tag);
                }
            }
        }
        // Reached only for unknown layout ids, because every known code from 1 to 8 either returns
        // a binding or throws.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // The multi-root form returns null on every path. For a known layout id, the first view
        // must still carry a tag, otherwise the method throws.
        if (views != null && views.length != 0) {
            int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
            if (localizedLayoutId > 0) {
                Object tag = views[0].getTag();
                if (tag == null) {
                    throw new RuntimeException("view must have a tag");
                }
            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    public int getLayoutId(String tag) {
        int i = 0;
        // A null tag gives 0, the same value returned for any tag that is not registered.
        if (tag == null) {
            return 0;
        } else {
            // The null check comes before unboxing, so an unregistered tag gives 0 instead of a
            // NullPointerException. For example, "layout/item_loading_0" yields
            // R.layout.item_loading.
            Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
            if (tmpVal != null) {
                i = tmpVal;
            }
            return i;
        }
    }

    @Override
    public String convertBrIdToString(int localId) {
        // SparseArray.get returns null for missing keys, so any id other than 0 or 1 gives null.
        String tmpVal = InnerBrLookup.sKeys.get(localId);
        return tmpVal;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        // Registers the data-binding library's base-adapters mapper as a dependency, to be
        // consulted alongside this one.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * Holder class, so the map is built on the first use of sKeys. Its keys are the same tag
     * strings that getDataBinder checks.
     */
    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<>(8);

        static {
            sKeys.put("layout/dialog_with_edit_text_0", R.layout.dialog_with_edit_text);
            sKeys.put("layout/fragment_register_0", R.layout.fragment_register);
            sKeys.put("layout/fragment_search_0", R.layout.fragment_search);
            sKeys.put("layout/item_glossary_0", R.layout.item_glossary);
            sKeys.put("layout/item_glossary_header_0", R.layout.item_glossary_header);
            sKeys.put("layout/item_glossary_where_found_0", R.layout.item_glossary_where_found);
            sKeys.put("layout/item_loading_0", R.layout.item_loading);
            sKeys.put("layout/item_search_result_0", R.layout.item_search_result);
        }
    }

    /**
     * Reverse of BR: the key is the BR id and the value is the variable name.
     */
    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<>(2);

        static {
            sKeys.put(0, "_all");
            sKeys.put(1, "listener");
        }
    }
}
