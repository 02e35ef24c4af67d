// Stand-in for the IM SDK: a chat partner.
package com.alibaba.mobileim.contact;

public interface IYWContact {

    String getUserId();
}
