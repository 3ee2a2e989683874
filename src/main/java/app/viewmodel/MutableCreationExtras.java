package app.viewmodel;

import app.check.Checks;

public final class MutableCreationExtras extends CreationExtras {
    public MutableCreationExtras(CreationExtras initialExtras) {
        Checks.checkParameter(initialExtras, "initialExtras");
        map.putAll(initialExtras.map);
    }

    /**
     * flags is ignored; the extras always start as a copy of CreationExtras.Empty.INSTANCE.
     */
    public MutableCreationExtras(int flags) {
        this(CreationExtras.Empty.INSTANCE);
    }
}
