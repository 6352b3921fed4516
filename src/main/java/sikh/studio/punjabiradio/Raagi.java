/*
 * Name and id pair; RaagiAdapter uses name for image, title and filtering.
 */
package sikh.studio.punjabiradio;

public class Raagi {
    String name,id;
    public Raagi(String id ,String name){
        this.id = id;
        this.name = name;
    }
}
