/*
 * Adapts a list of Category objects to grid cells: the grid asks getCount for the size, then
 * getView for each position, which inflates category_item and fills its icon and name from the
 * Category at that position.
 */
package sikh.studio.punjabiradio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Cells of the category grid: each shows the category's icon (its id is a drawable) and name.
 */
public class CategoryAdapter extends BaseAdapter {

    /**
     * Held by reference, so the grid shows later changes to the caller's list once it is told the
     * data changed.
     */
    private final ArrayList<Category> categories;

    public CategoryAdapter(ArrayList<Category> categories) {
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the item id; getId holds a drawable resource, not a row id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_item, viewGroup, false);
        ((ImageView) view.findViewById(R.id.ivCategoryIcon)).setImageResource(categories.get(i).getId());
        ((TextView) view.findViewById(R.id.tvCategoryName)).setText(categories.get(i).getName());
        return view;
    }
}
