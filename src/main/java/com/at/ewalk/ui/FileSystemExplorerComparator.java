/*
 * Orders files with folders before other files, sorts each group by case-sensitive name, and puts
 * null entries last.
 */
package com.at.ewalk.ui;

import java.io.File;
import java.util.Comparator;

public class FileSystemExplorerComparator implements Comparator<File>
{
    /**
     * When the kinds differ, directory versus file gives -1 and file versus directory gives 1. A
     * null first argument against a non-null one gives 1.
     */
    public int compare(File o1, File o2)
    {
        int result = -1;
        if (o2 == null && o1 == null)
            result = 0;
        else if (! (o1 != null && o2 == null)) {
            if (o1 == null)
                result = 1;
            else {
                if (o1.isDirectory()) {
                    if (o2.isDirectory()) {
                        result = o1.getName().compareTo(o2.getName());
                    }
                }
                else {
                    result = (o2.isDirectory()) ? 1 : o1.getName().compareTo(o2.getName());
                }
            }
        }
        return result;
    }
}
