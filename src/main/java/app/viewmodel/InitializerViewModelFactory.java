package app.viewmodel;

import androidx.lifecycle.d0_2;
import androidx.lifecycle.f0_2;

import app.check.Checks;

/**
 * Creates view models only through registered initializers; the method without extras always
 * throws.
 */
public final class InitializerViewModelFactory implements f0_2.b_2 {
    public final ViewModelInitializer<?>[] initializers;

    @Override
    public final d0_2 b(Class modelClass, MutableCreationExtras extras) {
        final ViewModelInitializer<?>[] array = initializers;
        d0_2 viewModel = null;
        // The last initializer registered for the class wins
        for (final ViewModelInitializer<?> viewModelInitializer : array) {
            if (Checks.areEqual(viewModelInitializer.viewModelClass, modelClass)) {
                final Object create = viewModelInitializer.initializer.invoke(extras);
                // A result that is not a d0_2 counts as null, and a later match replaces an
                // earlier one.
                final d0_2 model = create instanceof d0_2 ? (d0_2) create : null;
                viewModel = model;
            }
        }

        // Throws when no initializer matched or the last match produced null.
        if (viewModel != null) {
            return viewModel;
        }

        throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
    }

    public InitializerViewModelFactory(final ViewModelInitializer<?>... initializers) {
        Checks.checkParameter(initializers, "initializers");
        this.initializers = initializers;
    }

    @Override
    public final d0_2 a(Class modelClass) {
        throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
    }
}
