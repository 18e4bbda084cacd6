// Stand-in for androidx's FragmentActivity (Google's repository is not reachable): an Activity, whose assets it uses.
package androidx.fragment.app

open class FragmentActivity : android.app.Activity()
