/*
 * One page of activities: the total count, the page number and the ActivityDto entries on that
 * page. All three are read through getters only.
 */
package com.velneto.app.bean;

import java.util.List;

public class ActivityPage {
    private int total;
    private int page;
    private List<ActivityDto> data;

    public int getTotal() {
        return total;
    }

    public int getPage() {
        return page;
    }

    public List<ActivityDto> getData() {
        return data;
    }
}
