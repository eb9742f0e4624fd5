/*
 * Stand-in for androidx.fragment.app.Fragment: the AndroidX AAR needs R classes of several other
 * AARs that only the Android Gradle plugin links, so this is the framework's own fragment under that
 * name, run by the framework's fragment manager.
 */
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
