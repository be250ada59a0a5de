/*
 * Fills a list view with ranking rows, one per User, by inflating ranking_item and writing each
 * user's score, position and username into it. Rows are recycled through a ViewHolder kept in each
 * view's tag. Count and items come from the adapter's own itemList, which setItemList can swap
 * without changing the list held by the ArrayAdapter base class.
 */
package it.dalletia.seimiatv.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.dalletia.seimiatv.Class.User;
import it.dalletia.seimiatv.R;

import java.util.List;

public class RankingAdapter extends ArrayAdapter<User> {

    private Context context;
    private List<User> itemList;
    private LayoutInflater layoutInflater;

    public RankingAdapter(Context context, int textViewResourceId, List<User> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        itemList = objects;
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    private class ViewHolder {
        public TextView Punteggio;
        public TextView Posizione;
        public TextView Username;
        public ImageView Preview;
    }

    public int getCount() {
        // A null list counts as empty, so no rows are drawn.
        return (itemList != null) ? itemList.size() : 0;
    }

    public User getItem(int position) {
        // Returns null for a null list; an out-of-range position throws from the list itself.
        return (itemList != null) ? itemList.get(position) : null;
    }

    public long getItemId(int position) {
        // User does not override hashCode, so the id follows object identity, not contents.
        return (itemList != null) ? itemList.get(position).hashCode() : 0;
    }

    public List<User> getItemList()
    {
        return itemList;
    }

    public  void setItemList(List<User> _list)
    {
        itemList = _list;
    }

    public View getViewOptimize(int position, View convertView, ViewGroup parent)
    {
        ViewHolder v;
        if (convertView == null) {
            // Inflating with a null parent means the row is built without the parent's layout
            // params.
            convertView = layoutInflater.inflate(R.layout.ranking_item, null);
            v = new ViewHolder();
            v.Punteggio = (TextView)convertView.findViewById(R.id.tvPunteggio);
            v.Posizione = (TextView)convertView.findViewById(R.id.tvPosizione);
            v.Username = (TextView)convertView.findViewById(R.id.tvUsername);

            convertView.setTag(v);
        } else {
            v = (ViewHolder)convertView.getTag();
        }

        User u = itemList.get(position);
        // Numbers go through String.valueOf because setText with an int would be read as a string
        // resource id.
        v.Punteggio.setText(String.valueOf(u.punteggio));
        v.Posizione.setText(String.valueOf(u.posizione));
        v.Username.setText(u.username);

        return convertView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewOptimize(position, convertView, parent);
    }
}
