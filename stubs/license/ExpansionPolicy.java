/*
 * Stand-in for the licence client's expansion-file policy. Only an allowed licence response lists
 * the expansion files (name and size); the licence server here always refuses, so the lists stay
 * empty.
 */
package license;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ExpansionPolicy
{
    private final List<String> fileNames = new ArrayList<String>();
    private final List<Long> fileSizes = new ArrayList<Long>();

    public ExpansionPolicy(Context context, SaltedObfuscator obfuscator)
    {
    }

    public void reset()
    {
        fileNames.clear();
        fileSizes.clear();
    }

    public int getExpansionFileCount()
    {
        return fileNames.size();
    }

    public String getExpansionFileName(int index)
    {
        return fileNames.get(index);
    }

    public long getExpansionFileSize(int index)
    {
        return fileSizes.get(index);
    }
}
