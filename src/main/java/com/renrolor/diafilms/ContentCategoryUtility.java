/*
 * Helpers for category lists: splitting out categories whose names match given fragments, and
 * centring a name with spaces.
 */
package com.renrolor.diafilms;

import java.util.ArrayList;

class ContentCategoryUtility {
    /**
     * Moves each id whose name contains any comma-separated fragment of value, ignoring case, from
     * inList into the returned list. An empty fragment, as in "a,,b", matches every name.
     */
    public static ArrayList<Integer> takeCategoryWithNameContain(ArrayList<Integer> inList, String value, StaticMemory memory) {
        ArrayList<Integer> outList = new ArrayList<>();
        for(Integer cId : inList) {
            String cName = memory.getCategoryName(cId);

            String[] nameParts = value.split(",");
            for(String namePart : nameParts) {
                namePart = namePart.trim();
                String vLower = namePart.toLowerCase();
                if(cName.toLowerCase().contains(vLower)) {
                    outList.add(cId);
                    break;
                }
            }
        }

        inList.removeAll(outList);
        return outList;
    }

    public static String normolizeNameLangth(String cName, int maxNameLength) {
        if (cName.length() >= maxNameLength)
            return cName;
        int freeSpace = maxNameLength - cName.length();
        String spaces = "";
        // Half the free space goes on each side, rounded down: a 5-character name with
        // maxNameLength 10 gets 2 spaces on each side, giving length 9.
        for (int i = 0; i < freeSpace/2; i++) {
            spaces += " ";
        }
        return spaces + cName + spaces;
    }
}
