/*
 * Shows a full-screen bottom menu whose rows come from a setupMenu built by the caller. instance()
 * stores that menu in a static field and reverses it, and a reverse-layout RecyclerView then draws
 * it with the title on top and the items in the order added, stacked up from the bottom edge. The
 * adapter reads labels, colours, title flags and listeners from the static menu by position.
 * Tapping a row closes the dialog and then runs that row's listener. Touching any area that no row
 * consumes also closes it.
 */
package io.pid.android.Pidio.app.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import io.pid.android.Pidio.R;
import io.pid.android.Pidio.library.LibFunction;

import java.util.ArrayList;
import java.util.Collections;

public class BottomMenuDialog extends DialogFragment {
    // =============================================================================================

    private static setupMenu menu;

    // =============================================================================================

    public static BottomMenuDialog instance(setupMenu menu) {
        BottomMenuDialog dialog = new BottomMenuDialog();
        BottomMenuDialog.menu = menu;
        // Stored reversed to suit the reverse layout in onCreateView. Example: title T and items
        // A, B are held as T, A, B; reversed to B, A, T, position 0 (B) is drawn at the bottom and
        // T at the top.
        BottomMenuDialog.menu.reverse();
        return dialog;
    }

    // =============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after the app's process ended, the dialog has no menu (its listeners are not
        // saved): it closes.
        if (menu == null) dismiss();
    }

    // =============================================================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog gets its content, so it is done
        // here, right after the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    // =============================================================================================

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (null != dialog) {
            // The window fills the screen on both axes and is transparent, so the empty space
            // above the rows belongs to the list and can receive the touch that closes the dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Hides the navigation bar while the dialog is showing.
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    // =============================================================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null) {
            // Window attributes are set here, before onStart shows the dialog, so the style's
            // enter and exit animations apply.
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    // =============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        RecyclerView rv = new RecyclerView(getContext());
        LinearLayoutManager lManager = new LinearLayoutManager(getContext());
        // Reverse layout puts position 0 at the bottom, so the rows hug the bottom of the
        // full-screen list.
        lManager.setReverseLayout(true);
        rv.setLayoutManager(lManager);
        rv.setAdapter(new AdapterMenu());
        // Only touches that no row consumes reach this listener, in practice the empty area.
        // Returning false lets the RecyclerView still handle the event as well.
        rv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                BottomMenuDialog.this.dismiss();
                return false;
            }
        });
        return rv;
    }

    // =============================================================================================

    private class AdapterMenu extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // =========================================================================================

        private int isTitle = 1;

        // =========================================================================================

        @Override
        public int getItemViewType(int position) {
            return (menu.isTitle(position) ? isTitle : 0);
        }

        // =========================================================================================

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder result;
            // Menu rows are inflated from a layout and get click handling. The title is a TextView
            // built in code and has no click action.
            if (viewType != isTitle) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_menu_1, parent, false);
                ViewHolder viewHolder = new ViewHolder(view);
                result = viewHolder;
                setupClickableViews(viewHolder);
            } else {
                TextView view = new TextView(parent.getContext());
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBackground));
                view.setTextColor(Color.GRAY);
                // 16dp converted to pixels on the left, top and right sides; there is no bottom
                // padding.
                int padding = LibFunction.dpToPx(16);
                view.setPadding(padding, padding, padding, 0);
                view.setTextSize(12);
                // Clickable so a tap on the title is consumed by it and does not fall through to
                // the list's touch listener, which would close the dialog.
                view.setClickable(true);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(params);
                result = new ViewHolderTitle(view);
            }

            return result;
        }

        // =========================================================================================

        private void setupClickableViews(final ViewHolder holder) {
            // Installed once per holder. The row index is read at click time through
            // getAdapterPosition, so a recycled holder runs the listener of the row it currently
            // shows.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // The add overloads without a listener store null, and those rows only close
                    // the dialog.
                    if (null != menu.getListener(holder.getAdapterPosition()))
                        menu.getListener(holder.getAdapterPosition()).onMenuClick();
                }
            });
        }

        // =========================================================================================

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder any_holder, int position) {
            // The holder class matches the one onCreateViewHolder built for this position's view
            // type.
            if (any_holder instanceof ViewHolderTitle) {
                ViewHolderTitle holder = (ViewHolderTitle) any_holder;
                holder.tTitle.setText(menu.getLable(position));
            } else {
                ViewHolder holder = (ViewHolder) any_holder;
                holder.tLabel.setText(menu.getLable(position));
                // The colour is DKGRAY unless the caller passed one to add.
                holder.tLabel.setTextColor(menu.getColor(position));
            }
        }

        // =========================================================================================

        @Override
        public int getItemCount() {
            // Counts the title row too, if one was set.
            return menu.size();
        }

        // =========================================================================================

        private class ViewHolderTitle extends RecyclerView.ViewHolder {
            // =====================================================================================

            private TextView tTitle;

            // =====================================================================================

            public ViewHolderTitle(TextView view) {
                super(view);
                tTitle = view;
            }

            // =====================================================================================

            @Override
            public String toString() {
                return super.toString();
            }
        }

        // =========================================================================================

        private class ViewHolder extends RecyclerView.ViewHolder {
            // =====================================================================================

            private View button;
            private TextView tLabel;

            // =====================================================================================

            public ViewHolder(View view) {
                super(view);
                // Looked up once per holder and reused on every bind.
                button = view.findViewById(R.id.btnMenu);
                tLabel = (TextView) view.findViewById(R.id.lb_title);
            }

            // =====================================================================================

            @Override
            public String toString() {
                return super.toString();
            }
        }

        // =========================================================================================
    }

    // =============================================================================================

    public static class setupMenu {
        // =========================================================================================

        private ArrayList<holder> mholder = new ArrayList<>();

        // =========================================================================================

        public setupMenu add(int id, String label, onMenuClickListener mOnMenuClickListener) {
            // Rows added without a colour are drawn in DKGRAY.
            holder h = new holder();
            h.id = id;
            h.label = label;
            h.color = Color.DKGRAY;
            h.mOnMenuClickListener = mOnMenuClickListener;
            mholder.add(h);
            return this;
        }

        // =========================================================================================

        public setupMenu add(int id, String label, int color, onMenuClickListener mOnMenuClickListener) {
            holder h = new holder();
            h.id = id;
            h.label = label;
            h.color = color;
            h.mOnMenuClickListener = mOnMenuClickListener;
            mholder.add(h);
            return this;
        }

        // =========================================================================================

        public setupMenu setTitle(String Title) {
            // Always inserted at index 0, whenever it is called in the chain. If it is called
            // twice there are two title rows, and the later one comes first.
            holder h = new holder();
            h.id = 0;
            h.label = Title;
            h.color = Color.GRAY;
            h.isTitle = true;
            mholder.add(0, h);
            return this;
        }

        // =========================================================================================

        public setupMenu add(int id, String label) {
            // Stores no listener, so tapping this row only closes the dialog.
            holder h = new holder();
            h.id = id;
            h.label = label;
            h.color = Color.DKGRAY;
            mholder.add(h);
            return this;
        }

        // =========================================================================================

        public setupMenu add(int id, String label, int color) {
            holder h = new holder();
            h.id = id;
            h.label = label;
            h.color = color;
            mholder.add(h);
            return this;
        }

        // =========================================================================================

        public void reverse() {
            // Reverses the stored list in place; it does not make a copy.
            Collections.reverse(mholder);
        }

        // =========================================================================================

        public int size() {
            return mholder.size();
        }

        // =========================================================================================

        public int getId(int index) {
            // Each index getter uses the current order, which is reversed once instance() has run,
            // and throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
            return mholder.get(index).id;
        }

        // =========================================================================================

        public String getLable(int index) {
            return mholder.get(index).label;
        }

        // =========================================================================================

        public boolean isTitle(int index) {
            return mholder.get(index).isTitle;
        }

        // =========================================================================================

        public onMenuClickListener getListener(int index) {
            return mholder.get(index).mOnMenuClickListener;
        }

        // =========================================================================================

        public int getColor(int index) {
            return mholder.get(index).color;
        }

        // =========================================================================================

        public interface onMenuClickListener {
            /**
             * Called after the dialog has been asked to close.
             */
            void onMenuClick();
        }

        // =========================================================================================

        static class holder {
            // =====================================================================================

            private int id;
            private String label;
            private int color;
            /**
             * Only setTitle sets this to true; it decides each row's view type.
             */
            private boolean isTitle = false;
            private onMenuClickListener mOnMenuClickListener;
        }

        // =========================================================================================
    }
}
