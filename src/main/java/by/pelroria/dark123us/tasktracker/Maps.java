/*
 * Contract for a map component that shows task markers, centers the view and hides an info popup.
 * Listener setters return T, so configuration calls chain on the implementing type.
 */
package by.pelroria.dark123us.tasktracker;

public interface Maps<T extends Maps> {

    void addMarker(long idTask, float lat, float lgn, int status, String title, String info);

    void setCenter();

    void setCenter(long idTask);

    void clearMarkers();

    void hideInfo();

    interface OnSelectMarker {
        void onSelect(long idTask);
    }

    interface OnReady {
        void onReady();
    }

    interface OnHideMarker {
        void onHide();
    }

    T setOnSelectMarker(OnSelectMarker onSelectMarker);

    T setOnReady(OnReady onReady);

    T setOnHideMarker(OnHideMarker onHideMarker);

    void hideMarkers();
    void showMarkers();
}
