// Stand-in for clibandroid's NetMethod (the maker's own library, not served by the registry).
package com.carrapide.clibandroid.net;

public enum NetMethod {
    GET,
    POST
}
