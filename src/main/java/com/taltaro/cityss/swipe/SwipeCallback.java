/*
 * Drives swipe gestures on a RecyclerView of favourites rows whose holders are FavoritosAdapter's
 * four holder types. When a swipe completes, it is passed to the SwipeListener together with the
 * direction and the adapter position; any removal or undo is left to the listener. Selection,
 * drawing and clearing go through ItemTouchHelper's default UI util, but only on each holder's
 * foreground RelativeLayout. As a result, only the foreground slides with the finger and whatever
 * sits behind it in the row stays in place. Holders of any other type match no branch and get no
 * swipe drawing.
 */
package com.taltaro.cityss.swipe;

import android.graphics.Canvas;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Receives each completed swipe; it is set once in the constructor.
     */
    private final SwipeListener listener;

    /**
     * The drag and swipe direction flags go straight to SimpleCallback, which decides which
     * gestures this callback reports.
     */
    SwipeCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Returns true without touching any adapter data, so a drag moves nothing in the list
        // itself.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, final int direction) {
        // The position is read when the swipe ends; it can be RecyclerView.NO_POSITION if the
        // holder's item has already left the adapter.
        listener.onItemSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Resets the foreground's translation once a gesture ends or is cancelled, so a recycled
        // row starts back in its resting position.
        if (viewHolder instanceof FavoritosAdapter.ParadaCctlViewHolder){
            final RelativeLayout foregroundView = ((FavoritosAdapter.ParadaCctlViewHolder) viewHolder).foreground;
            getDefaultUIUtil().clearView(foregroundView);
        }
        if (viewHolder instanceof FavoritosAdapter.LineaViewHolder){
            final RelativeLayout foregroundView = ((FavoritosAdapter.LineaViewHolder) viewHolder).foreground;
            getDefaultUIUtil().clearView(foregroundView);
        }
        if (viewHolder instanceof FavoritosAdapter.ParadaViewHolder){
            final RelativeLayout foregroundView = ((FavoritosAdapter.ParadaViewHolder) viewHolder).foreground;
            getDefaultUIUtil().clearView(foregroundView);
        }
        if (viewHolder instanceof FavoritosAdapter.TarjetaViewHolder){
            final RelativeLayout foregroundView = ((FavoritosAdapter.TarjetaViewHolder) viewHolder).foreground;
            getDefaultUIUtil().clearView(foregroundView);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper calls this with a null holder when the gesture is released, hence the
        // null check before the type tests.
        if (viewHolder != null){
            if (viewHolder instanceof FavoritosAdapter.ParadaCctlViewHolder){
                final RelativeLayout foregroundView = ((FavoritosAdapter.ParadaCctlViewHolder) viewHolder).foreground;
                getDefaultUIUtil().onSelected(foregroundView);
            }
            if (viewHolder instanceof FavoritosAdapter.LineaViewHolder){
                final RelativeLayout foregroundView = ((FavoritosAdapter.LineaViewHolder) viewHolder).foreground;
                getDefaultUIUtil().onSelected(foregroundView);
            }
            if (viewHolder instanceof FavoritosAdapter.ParadaViewHolder){
                final RelativeLayout foregroundView = ((FavoritosAdapter.ParadaViewHolder) viewHolder).foreground;
                getDefaultUIUtil().onSelected(foregroundView);
            }
            if (viewHolder instanceof FavoritosAdapter.TarjetaViewHolder){
                final RelativeLayout foregroundView = ((FavoritosAdapter.TarjetaViewHolder) viewHolder).foreground;
                getDefaultUIUtil().onSelected(foregroundView);
            }
        }
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Keeps the base conversion of start and end flags to left and right according to layout
        // direction.
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Moves only the foreground by dX and dY instead of the whole item view, so what lies
        // behind it in the row is revealed.
        if (viewHolder instanceof FavoritosAdapter.ParadaCctlViewHolder){
            final RelativeLayout foregroundView = ((FavoritosAdapter.ParadaCctlViewHolder) viewHolder).foreground;
            getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }
        if (viewHolder instanceof FavoritosAdapter.LineaViewHolder){
            final RelativeLayout foregroundView = ((FavoritosAdapter.LineaViewHolder) viewHolder).foreground;
            getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }
        if (viewHolder instanceof FavoritosAdapter.ParadaViewHolder){
            final RelativeLayout foregroundView = ((FavoritosAdapter.ParadaViewHolder) viewHolder).foreground;
            getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }
        if (viewHolder instanceof FavoritosAdapter.TarjetaViewHolder){
            final RelativeLayout foregroundView = ((FavoritosAdapter.TarjetaViewHolder) viewHolder).foreground;
            getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onChildDrawOver(@NonNull  Canvas c, @NonNull  RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The holder here is not marked non-null; a null holder fails every instanceof test, so
        // nothing is drawn over.
        if (viewHolder instanceof FavoritosAdapter.ParadaCctlViewHolder){
            final RelativeLayout foregroundView = ((FavoritosAdapter.ParadaCctlViewHolder) viewHolder).foreground;
            getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }
        if (viewHolder instanceof FavoritosAdapter.LineaViewHolder){
            final RelativeLayout foregroundView = ((FavoritosAdapter.LineaViewHolder) viewHolder).foreground;
            getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }
        if (viewHolder instanceof FavoritosAdapter.ParadaViewHolder){
            final RelativeLayout foregroundView = ((FavoritosAdapter.ParadaViewHolder) viewHolder).foreground;
            getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }
        if (viewHolder instanceof FavoritosAdapter.TarjetaViewHolder){
            final RelativeLayout foregroundView = ((FavoritosAdapter.TarjetaViewHolder) viewHolder).foreground;
            getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Implemented by the screen that owns the list, so it can act on a swiped row using the
     * holder, the direction flag and the adapter position.
     */
    public interface SwipeListener{
        void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}
