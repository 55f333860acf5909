/*
 * Renders student objects as one-line rows, reusing inflated rows through a holder kept in the
 * view tag and reading the caller's list directly.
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

public class StudentsAdapter extends BaseAdapter {

    private final Context CONTEXT;
    private final ArrayList<Utils.StudentObject> STUDENTS_LIST;

    public StudentsAdapter(@NonNull Context CONTEXT, @NonNull ArrayList<Utils.StudentObject> STUDENTS_LIST) {
        this.CONTEXT=CONTEXT;
        this.STUDENTS_LIST = STUDENTS_LIST;
    }

    @Override
    public int getCount() {
        return STUDENTS_LIST.size();
    }

    @Override
    public Object getItem(int i) {
        return STUDENTS_LIST.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        StudentsAdapter.ViewHolder VIEW_HOLDER;
        // Only new rows are inflated and searched for the text view; recycled rows return their
        // holder from the tag.
        if(view==null){
            view=View.inflate(CONTEXT,R.layout.student_list_item,null);
            VIEW_HOLDER=new StudentsAdapter.ViewHolder();
            VIEW_HOLDER.student=view.findViewById(R.id.student);
            view.setTag(VIEW_HOLDER);
        }
        else
            VIEW_HOLDER=(StudentsAdapter.ViewHolder)view.getTag();

        final Utils.StudentObject OBJ=STUDENTS_LIST.get(i);

        // Name, id and class are joined into one label; e.g. name A, id 7 and class 3B give A(7)-
        // 3B.
        VIEW_HOLDER.student.setText(OBJ.STUDENT_NAME+"("+OBJ.STUDENT_ID+")- "+OBJ.STUDENT_CLASS);

        return view;
    }


    private class ViewHolder{
        private TextView student;
    }
}
