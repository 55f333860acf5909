/*
 * Renders message objects as rows with a date and a text, tinting each row's background by message
 * type. It holds the caller's list rather than a copy and reuses inflated rows through a holder
 * stored in the view tag.
 */
package in.co.garranex.garranex.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.co.garranex.garranex.R;
import in.co.garranex.garranex.utils.Utils;

import java.util.ArrayList;

public class MessagesAdapter extends BaseAdapter {

    private final Context CONTEXT;
    private final ArrayList<Utils.MessageObject> MESSAGES_LIST;

    public MessagesAdapter(@NonNull Context CONTEXT, @NonNull ArrayList<Utils.MessageObject> MESSAGES_LIST) {
        this.CONTEXT=CONTEXT;
        this.MESSAGES_LIST = MESSAGES_LIST;
    }

    @Override
    public int getCount() {
        return MESSAGES_LIST.size();
    }

    @Override
    public Object getItem(int i) {
        return MESSAGES_LIST.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MessagesAdapter.ViewHolder VIEW_HOLDER;
        // Inflation and the two view lookups happen only for new rows; recycled rows take their
        // holder from the tag.
        if(view==null){
            view=View.inflate(CONTEXT,R.layout.message_list_item,null);
            VIEW_HOLDER=new MessagesAdapter.ViewHolder();
            VIEW_HOLDER.date=view.findViewById(R.id.date);
            VIEW_HOLDER.message=view.findViewById(R.id.message);
            view.setTag(VIEW_HOLDER);
        }
        else
            VIEW_HOLDER=(MessagesAdapter.ViewHolder)view.getTag();

        final Utils.MessageObject OBJ=MESSAGES_LIST.get(i);

        VIEW_HOLDER.date.setText(OBJ.DATE);
        VIEW_HOLDER.message.setText(OBJ.TEXT);

        // Matching is exact and case-sensitive: General gives green, HomeWork red and Greeting
        // blue. Any other type leaves the background untouched, so a recycled row keeps the colour
        // set for the row it showed before.
        switch (OBJ.TYPE){
            case "General":
                view.setBackgroundResource(R.color.light_green);
                break;
            case "HomeWork":
                view.setBackgroundResource(R.color.light_red);
                break;
            case "Greeting":
                view.setBackgroundResource(R.color.light_blue);
                break;
        }

        return view;
    }

    private class ViewHolder{
        private TextView date;
        private TextView message;
    }
}
