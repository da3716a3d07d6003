/*
 * Holds one yoga center's name, address, phones, map point, type and metro station numbers, each
 * behind a getter and a setter with no checks.
 */
package ru.evvavo.yogapractika;

import android.graphics.Point;

/**
 * Класс - Центр йоги
 */
public class YPCenter {

    public enum YPType {
        Econom, Standard, All;

        /**
         * Maps the display names "Эконом" and "Стандарт" to Econom and Standard. Any other text
         * returns null, and no name leads to All. A null typeName throws NullPointerException,
         * because a switch on a String calls hashCode.
         */
        public static YPType getByName(String typeName) {
            YPType type = null;
            switch (typeName)
            {
                case "Эконом": type = Econom; break;
                case "Стандарт": type = Standard; break;
                default: type = null; break;
            }
            return type;
        }
    } //типы центров
    private String phones; //телефоны центра
    private String name; //название центра
    private Point coord; //координаты для карты
    private String address; //адрес центра
    private YPType type; //тип центра
    private int[] metroStations;

    public String getPhones() {
        return phones;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Point getCoord() {
        return coord;
    }

    public void setCoord(Point coord) {
        this.coord = coord;
    }

    public YPType getType() {
        return type;
    }

    public void setType(YPType type) {
        this.type = type;
    }

    /**
     * The array is returned and stored by reference, so a caller's later changes to it show up in
     * this object.
     */
    public int[] getMetroStations() {
        return metroStations;
    }

    public void setMetroStations(int[] metroStations) {
        this.metroStations = metroStations;
    }

}
