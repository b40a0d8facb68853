// Stand-in for the Places compat library's AutocompleteFilter (the library is not served): only what the app calls.
package com.google.android.libraries.places.compat;

public final class AutocompleteFilter
{

  /** Only cities are predicted. */
  public static final int TYPE_FILTER_CITIES = 5;

  public static final class Builder
  {

    private int typeFilter = NO_FILTER;

    public Builder setTypeFilter(int typeFilter)
    {
      this.typeFilter = typeFilter;
      return this;
    }

    public AutocompleteFilter build()
    {
      return new AutocompleteFilter(typeFilter);
    }

  }

  static final int NO_FILTER = 0;

  final int typeFilter;

  private AutocompleteFilter(int typeFilter)
  {
    this.typeFilter = typeFilter;
  }

}
