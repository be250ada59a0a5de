/*
 * Fills a list view with one row per Share, showing its data text, its username and a preview
 * image. Images load through Picasso from Constants.IMAGE_URL plus the share's image name, and a
 * bundled avatar is used when that name is empty. Rows reuse views through a ViewHolder stored in
 * each view's tag. setItemList swaps itemList apart from the list given to the ArrayAdapter base.
 */
package it.dalletia.seimiatv.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.dalletia.seimiatv.Class.Share;
import it.dalletia.seimiatv.R;

import java.util.List;

public class SharedAdapter extends ArrayAdapter<Share> {

    private Context context;
    private List<Share> itemList;
    private LayoutInflater layoutInflater;

    public SharedAdapter(Context context, int textViewResourceId, List<Share> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        itemList = objects;
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private class ViewHolder {
        public TextView DataOra;
        public TextView Codice;
        public ImageView Preview;
    }

    public int getCount() {
        // A null list counts as empty, so no rows are drawn.
        return (itemList != null) ? itemList.size() : 0;
    }

    public Share getItem(int position) {
        return (itemList != null) ? itemList.get(position) : null;
    }

    public long getItemId(int position) {
        // Share does not override hashCode, so the id follows object identity, not contents.
        return (itemList != null) ? itemList.get(position).hashCode() : 0;
    }

    public List<Share> getItemList()
    {
        return itemList;
    }

    public  void setItemList(List<Share> _list)
    {
        itemList = _list;
    }

    public View getViewOptimize(int position, View convertView, ViewGroup parent)
    {
        ViewHolder v;
        if (convertView == null) {
            // Inflating with a null parent means the row is built without the parent's layout
            // params.
            convertView = layoutInflater.inflate(R.layout.list_item, null);
            v = new ViewHolder();
            v.DataOra = (TextView)convertView.findViewById(R.id.tvData);
            v.Codice = (TextView)convertView.findViewById(R.id.tvCode);
            v.Preview = (ImageView)convertView.findViewById(R.id.ivPreview);

            convertView.setTag(v);
        } else {
            v = (ViewHolder)convertView.getTag();
        }

        Share s = itemList.get(position);
        // image must be non-null because isEmpty is called on it; for example image "a.jpg" loads
        // IMAGE_URL + "a.jpg". The else branch also matters for recycled rows, which would
        // otherwise keep the previous row's picture.
        if(!s.image.isEmpty())
            Picasso.with(context).load(Constants.IMAGE_URL+s.image).into(v.Preview);
        else
            v.Preview.setImageResource(R.drawable.ic_avatar);
        v.DataOra.setText(s.data);
        // The Codice view is filled with the username, not a code.
        v.Codice.setText(s.username);
        return convertView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewOptimize(position, convertView, parent);
    }
}
