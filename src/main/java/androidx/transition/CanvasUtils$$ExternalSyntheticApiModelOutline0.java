/*
 * Groups stateless static wrappers that each make exactly one platform or widget call (a cast, a
 * constructor, a getter, a field write or a delegated method) and hand back its result unchanged.
 * No state is shared, so the methods may be called in any order. Each one reaches an Android API
 * that exists only on newer platform releases, so a caller should invoke it only where the running
 * device provides that API.
 */
package androidx.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewStructure;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.autofill.AutofillId;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;

public final /* synthetic */ class CanvasUtils$$ExternalSyntheticApiModelOutline0 {
    /**
     * The cast throws ClassCastException if obj is a non-null object of another type, while a null
     * passes through as null.
     */
    public static /* synthetic */ WindowInsetsController.OnControllableInsetsChangedListener asInsetsChangedListener(Object obj) {
        return (WindowInsetsController.OnControllableInsetsChangedListener) obj;
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map map) {
        // The map goes straight to the platform constructor, which alone decides how an empty or
        // invalid map is treated.
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static /* synthetic */ AutofillId getAutofillId(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    public static /* synthetic */ void setContentMimeTypes(EditorInfo editorInfo, String[] strArr) {
        // Replaces the array reference outright rather than merging with any mime types set
        // earlier.
        editorInfo.contentMimeTypes = strArr;
    }

    public static /* synthetic */ void saveRecyclerViewAttributeData(RecyclerView recyclerView, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        // The last two ints are forwarded in the platform's order, defStyleAttr then defStyleRes,
        // so swapping them here would record the wrong style sources.
        recyclerView.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static /* synthetic */ void saveViewPagerAttributeData(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static /* synthetic */ void setKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean z) {
        // Passing true marks the bar as a keyboard navigation cluster, and false clears that mark.
        appBarLayout.setKeyboardNavigationCluster(z);
    }

    public static /* synthetic */ void provideAutofillStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        // The flags int is forwarded unchanged to the view's own autofill structure method.
        textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    public static /* synthetic */ void provideAutofillVirtualStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }
}
