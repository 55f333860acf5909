/*
 * Renders MMObject items as list rows that show only each item's caption, reusing inflated rows
 * through a holder stored in the view tag. It reads the caller's list directly, so changes to that
 * list appear after notifyDataSetChanged.
 */
package in.co.garranex.garranex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.co.garranex.garranex.R;
import in.co.garranex.garranex.utils.Utils;

import java.util.ArrayList;

public class MMAdapter extends BaseAdapter {

    private final Context CONTEXT;
    private final ArrayList<Utils.MMObject> DATA_LIST;

    public MMAdapter(Context CONTEXT, ArrayList<Utils.MMObject> DATA_LIST) {
        this.CONTEXT=CONTEXT;
        this.DATA_LIST = DATA_LIST;
    }

    @Override
    public int getCount() {
        return this.DATA_LIST.size();
    }

    @Override
    public Object getItem(int i) {
        return this.DATA_LIST.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder VIEW_HOLDER;
        // A new row is inflated and its caption view is looked up once. A recycled row gets its
        // holder back from the tag, which skips findViewById.
        if(view==null){
            view=View.inflate(CONTEXT,R.layout.mm_list_item,null);
            VIEW_HOLDER=new ViewHolder();
            VIEW_HOLDER.desc=view.findViewById(R.id.desc);
            view.setTag(VIEW_HOLDER);
        }
        else
            VIEW_HOLDER=(ViewHolder)view.getTag();

        final Utils.MMObject OBJ=DATA_LIST.get(i);

        VIEW_HOLDER.desc.setText(OBJ.MSG);

        return view;
    }

    private class ViewHolder{
        private TextView desc;
    }
}
