// Stand-in for the Apptutti ad SDK (an ad service, not rebuilt): the user that init reports.
package com.apptutti.sdk;

public class UserInfo {
}
