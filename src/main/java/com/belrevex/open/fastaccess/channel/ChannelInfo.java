package com.belrevex.open.fastaccess.channel;

import java.io.Serializable;

/**
 * The channel a build is published on: its id and its name, such as "uc" or "360".
 */
public class ChannelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String channel;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}
