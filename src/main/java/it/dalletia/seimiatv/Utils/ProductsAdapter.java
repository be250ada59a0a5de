/*
 * Shows a list of Product objects in rows inflated from list_item, with each product's code and
 * description. The adapter recycles inflated rows and caches their two TextViews in a ViewHolder
 * stored as the view's tag, so findViewById runs only when a new row is built.
 */
package it.dalletia.seimiatv.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.dalletia.seimiatv.Class.Product;
import it.dalletia.seimiatv.R;

import java.util.List;

public class ProductsAdapter extends ArrayAdapter<Product> {

    private LayoutInflater layoutInflater;

    public ProductsAdapter(Context context, int textViewResourceId, List<Product> objects) {
        super(context, textViewResourceId, objects);
        layoutInflater = LayoutInflater.from(context);
    }

    private class ViewHolder {
        public TextView Codice;
        public TextView Descrizione;
    }

    /**
     * A non-null convertView was built by this method earlier, so its tag holds a ViewHolder. The
     * text is set on every call because a recycled row still shows the values of the item it held
     * before.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder v;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item, null);
            v = new ViewHolder();
            v.Codice = (TextView)convertView.findViewById(R.id.tvCode);
            v.Descrizione = (TextView)convertView.findViewById(R.id.tvData);

            convertView.setTag(v);
        } else {
            v = (ViewHolder)convertView.getTag();
        }

        Product p = getItem(position);
        v.Codice.setText(p.code);
        v.Descrizione.setText(p.description);
        return convertView;
    }
}
