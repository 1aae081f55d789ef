// Stand-in for the Tencent LBS search SDK's BaseObject.
package com.tencent.lbssearch.httpresponse;

/** Base of every search result. */
public class BaseObject {
}
