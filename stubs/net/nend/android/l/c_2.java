// Stand-in (stubs/, named in README.md): not the real library, which cannot run here.
package net.nend.android.l;

import net.nend.android.j0;

/**
 * Stand-in for nend: hears that an icon ad failed.
 */
public interface c_2 {
    void c(j0 status);
}
