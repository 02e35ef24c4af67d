// Stand-in for the IM SDK: the emoticon cache handed to notification hooks (this stand-in has none).
package com.alibaba.mobileim.utility;

public class IMSmilyCache {
}
