package app.viewmodel;

import androidx.lifecycle.d0_2;
import androidx.lifecycle.y_2$d;

import app.function.UnaryFunction;

public final class ViewModelInitializer<T extends d0_2> {
    public final Class<T> viewModelClass;
    public final UnaryFunction<CreationExtras, T> initializer;

    public ViewModelInitializer(final Class<T> viewModelClass) {
        // Every initializer uses the shared default creation function
        y_2$d defaultInitializer = y_2$d.d;
        this.viewModelClass = viewModelClass;
        // Unchecked cast; viewModelClass plays no part in choosing the creation function.
        this.initializer = (UnaryFunction<CreationExtras, T>) (UnaryFunction) defaultInitializer;
    }
}
