// Stand-in for the support library's RecyclerView (see README).
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Stand-in for the support library's RecyclerView, handing on to the platform's ListView: the
 * Adapter's view holders become the list's rows, a divider decoration becomes the list's divider,
 * and scrollToPosition shows a row. Only the vertical linear layout exists.
 */
public class RecyclerView extends ListView {

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(final Adapter<?> adapter) {
        final BaseAdapter rows = new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every holder is created with view type 0, unlike RecyclerView, which passes the
                // adapter's getItemViewType.
                ViewHolder holder = convertView == null
                        ? adapter.onCreateViewHolder(parent, 0) : (ViewHolder) convertView.getTag();
                holder.itemView.setTag(holder);
                adapter.bind(holder, position);
                return holder.itemView;
            }
        };
        adapter.rows = rows;
        super.setAdapter(rows);
    }

    /**
     * Ignored here; rows are always laid out as a vertical list.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
    }

    public void setItemAnimator(ItemAnimator animator) {
    }

    /**
     * Other decorations are dropped silently, whereas RecyclerView would draw them and apply their
     * offsets.
     */
    public void addItemDecoration(ItemDecoration decoration) {
        if (decoration instanceof DividerItemDecoration
                && ((DividerItemDecoration) decoration).drawable != null) {
            Drawable divider = ((DividerItemDecoration) decoration).drawable;
            setDivider(divider);
            setDividerHeight(Math.max(1, divider.getIntrinsicHeight()));
        }
    }

    public void scrollToPosition(int position) {
        setSelection(position);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private BaseAdapter rows;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @SuppressWarnings("unchecked")
        private void bind(ViewHolder holder, int position) {
            onBindViewHolder((VH) holder, position);
        }

        public final void notifyDataSetChanged() {
            if (rows != null) {
                rows.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        /**
         * A null itemView is accepted here; RecyclerView's ViewHolder throws
         * IllegalArgumentException.
         */
        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ItemAnimator {
    }

    public abstract static class ItemDecoration {
    }
}
