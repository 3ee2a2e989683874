package app.fragment.listener;

import androidx.fragment.app.b0_2;
import androidx.fragment.app.f0_2;
import androidx.fragment.app.o_2;

import java.util.LinkedHashSet;

import runtime.CollectionCasts;
import runtime.ParameterChecks;

public final class FragmentRemovalListener implements f0_2 {
    public final PendingFragments owner;

    public FragmentRemovalListener(PendingFragments owner) {
        this.owner = owner;
    }

    @Override
    public final void g(b0_2 v, o_2 f) {
        // Each pending tag triggers one registration at most, because remove succeeds only for the
        // first attached fragment carrying it. Fragments whose tag is not pending are ignored.
        PendingFragments pendingFragments = this.owner;
        ParameterChecks.requireNotNull(pendingFragments, "this$0");
        LinkedHashSet pendingTags = pendingFragments.pendingTags;
        String tag = f.B;
        CollectionCasts.asMutableCollection(pendingTags);
        // Start observing the fragment once a tag that was waiting for it is attached
        if (pendingTags.remove(tag)) {
            f.Q.a(pendingFragments.lifecycleObserver);
        }
    }

}
