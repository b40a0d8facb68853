/*
 * Wrapper whose single content list carries the diesers returned by a search.
 */
package com.evnerel.dieselist.viewmodel;

import java.io.Serializable;
import java.util.List;

public final class SearchWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<Dieser> content;

}
