/*
 * Plain holder for one channel's values, which other classes read and set directly since the
 * fields are package-private; category holds a group name such as "Gurdwara Live" in the tests.
 */
package sikh.studio.punjabiradio;

/**
 * One radio channel as the server lists it. channelNo is its 1-based position in that list.
 */
public class Channel {
    int id;
    String name;
    String address;
    String url;
    String logo;
    String type;
    int channelNo;
    String category;

    public Channel(int id, String name, String address, String url, String logo, String type, int channelNo, String category) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.url = url;
        this.logo = logo;
        this.type = type;
        this.channelNo = channelNo;
        this.category = category;
    }
}
