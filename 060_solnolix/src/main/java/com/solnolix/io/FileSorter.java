/*
 * Orders a list of FileResource entries by a named rule, then trims it to a maximum count;
 * FileProcessor.getList calls it with the wildcard setting from its connection parameters.
 */
package com.solnolix.io;

import com.solnolix.util.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class FileSorter {

  public static boolean needSort(final String orderBy){
    // A blank value, or "disabled" in any letter case, means no ordering.
    return !Utils.isNothing(orderBy) && !"disabled".equalsIgnoreCase(orderBy);
  }

  public static List<FileResource> sort(List<FileResource> files, final String orderBy, final int maxFiles) {
    // Sorts the given list in place, and only when it has two or more entries.
    if (files != null && files.size() > 1 && needSort(orderBy))  {
      Collections.sort(files, new Comparator<FileResource>() {
        @Override
        public int compare(FileResource a, FileResource b) {
          switch (orderBy) {
            // oldest first
            case "oldest":
              long oldDiff = a.getLastModified() - b.getLastModified();
              // The long difference is reduced to -1, 0 or 1, so no large gap is lost by narrowing
              // it to int.
              return oldDiff < 0 ? -1 : oldDiff > 0 ? 1 : 0;
            // newest first
            case "newest":
              long newDiff = b.getLastModified() - a.getLastModified();
              return newDiff < 0 ? -1 : newDiff > 0 ? 1 : 0;
            case "ascdending":
              return a.getName().compareTo(b.getName());
            case "descending":
              return -a.getName().compareTo(b.getName());
            // largest first
            case "largest":
              long largeDiff = b.getSize() - a.getSize();
              return largeDiff < 0 ? -1 : largeDiff > 0 ? 1 : 0;
            // smallest first
            case "smallest":
              long smallDiff = a.getSize() - b.getSize();
              return smallDiff < 0 ? -1 : smallDiff > 0 ? 1 : 0;
            // default as ascending
            default:
              return a.getName().compareTo(b.getName());
          }
        }
      });
    }

    // Trimming returns a new list of the first maxFiles entries; otherwise the same list, or null,
    // comes back, and a maxFiles of 0 or below never trims.
    if (files != null && maxFiles > 0 && maxFiles < files.size())
      return files.stream().limit(maxFiles).collect(Collectors.toList());
    else
      return files;
  }
}
