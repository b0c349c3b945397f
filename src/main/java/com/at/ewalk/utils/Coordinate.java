/*
 * Holds one geographic position as signed decimal degrees together with a degree-minute-second
 * breakdown of its magnitude, a north/south hemisphere and an east/west direction, all fixed at
 * construction. Each constructor fills every field: the decimal constructor splits magnitudes into
 * whole degrees, whole minutes and fractional seconds, while the DMS constructor sums the parts
 * back into signed decimals. fromString tries three text patterns in turn, converts the match into
 * signed decimal degrees and passes them to the decimal constructor. The getLatitude and
 * getLongitude overloads taking a ToStringMode format the stored values for display and leave
 * rounding to Utils.roundToXDecimals.
 */
package com.at.ewalk.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances are immutable: every field is final and assigned once in a constructor.
 */
public class Coordinate {
    private final double _latitude;
    private final double _longitude;
    /**
     * Magnitudes of the signed values; the degree, minute and second fields below describe these
     * magnitudes, and the sign survives only in the signed decimals, _hemisphere and _direction.
     */
    private final double _unsignedLatitude;
    private final double _unsignedLongitude;
    private final int _latitudeDegrees;
    private final int _latitudeMinutes;
    private final double _latitudeSeconds;
    private final int _longitudeDegrees;
    private final int _longitudeMinutes;
    private final double _longitudeSeconds;
    /**
     * NORTH only for a strictly positive signed latitude, and EAST likewise for longitude; the
     * formatters use these to choose the N/S or E/W letter or a leading minus.
     */
    private final HEMISPHERE _hemisphere;
    private final DIRECTION _direction;

    public enum HEMISPHERE
    {
        NORTH,
        SOUTH
    }

    public enum DIRECTION
    {
        EAST,
        WEST
    }

    /**
     * Selects decimal or degree-minute-second output, each either with a leading minus for
     * negative values or with an N/S or E/W letter in front of the magnitude.
     */
    public enum ToStringMode
    {
        DECIMAL_DEGREES_SIGNED,
        DECIMAL_DEGREES_HEMISPHERE_DIRECTION,
        DEGREES_MINUTES_SECONDS_SIGNED,
        DEGREES_MINUTES_SECONDS_HEMISPHERE_DIRECTION
    }

    /**
     * Splits each magnitude into parts, for example 48.2083333 gives 48 degrees, then 0.2083333 *
     * 60 = 12.5 gives 12 minutes, then 0.5 * 60 = 30 seconds.
     */
    public Coordinate(final double latitude, final double longitude)
    {
        _latitude = latitude;
        _longitude = longitude;

        _unsignedLatitude = Math.abs(latitude);
        _unsignedLongitude = Math.abs(longitude);

        _latitudeDegrees = (int)_unsignedLatitude;
        // Here minutes and seconds come from the fractional part of the magnitude, so neither is
        // negative.
        _latitudeMinutes = (int)((_unsignedLatitude-_latitudeDegrees)*60);
        _latitudeSeconds = (((_unsignedLatitude-_latitudeDegrees)*60)-_latitudeMinutes)*60;

        _longitudeDegrees = (int)_unsignedLongitude;
        _longitudeMinutes = (int)((_unsignedLongitude-_longitudeDegrees)*60);
        _longitudeSeconds = (((_unsignedLongitude-_longitudeDegrees)*60)-_longitudeMinutes)*60;

        _hemisphere = (latitude > 0) ? HEMISPHERE.NORTH : HEMISPHERE.SOUTH;
        _direction = (longitude > 0) ? DIRECTION.EAST : DIRECTION.WEST;
    }
    /**
     * The sign is read only from the degree arguments; minutes and seconds are stored as given and
     * always added to the degree magnitude.
     */
    public Coordinate(final int latitudeDegrees, final int latitudeMinutes, final double latitudeSeconds,
                      final int longitudeDegrees, final int longitudeMinutes, final double longitudeSeconds)
    {
        _latitudeDegrees = latitudeDegrees > 0 ? latitudeDegrees : latitudeDegrees * -1;
        _latitudeMinutes = latitudeMinutes;
        _latitudeSeconds = latitudeSeconds;

        _longitudeDegrees = longitudeDegrees > 0 ? longitudeDegrees : longitudeDegrees * -1;
        _longitudeMinutes = longitudeMinutes;
        _longitudeSeconds = longitudeSeconds;

        _hemisphere = (latitudeDegrees > 0) ? HEMISPHERE.NORTH : HEMISPHERE.SOUTH;
        _direction = (longitudeDegrees > 0) ? DIRECTION.EAST : DIRECTION.WEST;

        // For (-48, 12, 30, ...) this gives -(48 + 0.2 + 0.0083333) = -48.2083333, and the
        // hemisphere is SOUTH.
        _latitude = (latitudeDegrees < 0 ? -1 : 1) * (_latitudeDegrees + (_latitudeMinutes / 60d) + (_latitudeSeconds / 3600d));
        _longitude = (longitudeDegrees < 0 ? -1 : 1) * (_longitudeDegrees + (_longitudeMinutes / 60d) + (_longitudeSeconds / 3600d));

        // Derived from the recomputed sum, so the magnitude agrees with _latitude and _longitude
        // rather than with the degree arguments alone.
        _unsignedLatitude = _latitude < 0 ? _latitude * -1 : _latitude;
        _unsignedLongitude = _longitude < 0 ? _longitude * -1 : _longitude;
    }

    /**
     * Returns null for null input or when no pattern matches the whole string; letters are matched
     * case-insensitively because the input is upper-cased before matching.
     */
    public static Coordinate fromString(final String coord)
    {
        if( coord == null )
        {
            return null;
        }

        // Two decimal-degree values, each with an optional N/S/E/W letter or minus sign, separated
        // by a comma or whitespace, for example "N 48.2, E 16.37".
        Pattern p1 = Pattern.compile("([NSEWnsew]|\\-?)\\s*([0-9]{1,3}(\\.[0-9]+)?)(,\\s*|\\s+)([NSEWnsew]|\\-?)\\s*([0-9]{1,3}(\\.[0-9]+)?)");
        // Degrees plus decimal minutes for each axis, for example "N 48 12.5, E 16 22.2".
        Pattern p2 = Pattern.compile("([NSEWnsew]|\\-?)(,\\s*|\\s*)([0-9]{1,3})(,\\s*|\\s+)([0-9]{1,3}(\\.[0-9]+)?)(,\\s*|\\s+)([NSEWnsew]|\\-?)(,\\s*|\\s*)([0-9]{1,3})(,\\s*|\\s+)([0-9]{1,3}(\\.[0-9]+)?)");
        // Degrees, minutes and seconds marked with the degree sign, an apostrophe and a double
        // quote or two apostrophes, for example N 48° 12' 30", E 16° 22' 15".
        Pattern p3 = Pattern.compile("([NSEWnsew]|\\-?)\\s*([0-9]{1,3})°\\s*([0-9]{1,3})'\\s*([0-9]{1,3}(\\.[0-9]+)?)(\"|'')(,\\s*|\\s+)([NSEWnsew]|\\-?)\\s*([0-9]{1,3})°\\s*([0-9]{1,3})'\\s*([0-9]{1,3}(\\.[0-9]+)?)(\"|'')");

        Matcher m1 = p1.matcher(coord.toUpperCase());
        Matcher m2 = p2.matcher(coord.toUpperCase());
        Matcher m3 = p3.matcher(coord.toUpperCase());

        // The patterns are tried in this order, so any string made of just two plain numbers, such
        // as "48 12", is read as decimal degrees with latitude 48 and longitude 12.
        if( m1.matches() )
        {
            final String prefix = m1.group(1).toUpperCase();
            // A leading E or W means the longitude comes first, so the group numbers for the two
            // axes swap: "E 16.37 N 48.2" yields latitude 48.2 and longitude 16.37.
            if( prefix.equals("E") || prefix.equals("W") )
            {
                int hemisphere = -1;
                int direction = -1;

                final String sHemisphere = m1.group(5);
                final String sLatitude = m1.group(6);
                final String sDirection = m1.group(1);
                final String sLongitude = m1.group(2);

                // The sign starts at -1 and becomes +1 only for an "N" (or "E" for direction)
                // prefix or no prefix at all; "-", "S", "W" or any other letter keeps it negative.
                hemisphere = sHemisphere.equals("N") ? +1 : hemisphere;
                hemisphere = sHemisphere.isEmpty() ? +1 : hemisphere;       // es könnte noch warst sein, das kein Vorzeichen mitgegeben wurde; dann sind wir auf der Nordhalbkugel

                direction = sDirection.equals("E") ? +1 : direction;
                direction = sDirection.isEmpty() ? +1 : direction;       // es könnte noch warst sein, das kein Vorzeichen mitgegeben wurde; dann wandern wir nach Osten

                final double latitude  = hemisphere * Double.parseDouble(sLatitude);
                final double longitude = direction  * Double.parseDouble(sLongitude);

                return new Coordinate(latitude, longitude);
            }
            else if( !prefix.equals("E") || !prefix.equals("W") )
            {
                int hemisphere = -1;
                int direction = -1;

                // Latitude-first order: groups 1 and 2 hold the latitude prefix and value, groups
                // 5 and 6 the longitude prefix and value.
                String sHemisphere = m1.group(1);
                String sLatitude = m1.group(2);
                String sDirection = m1.group(5);
                String sLongitude = m1.group(6);

                hemisphere = sHemisphere.equals("N") ? +1 : hemisphere;
                hemisphere = sHemisphere.isEmpty() ? +1 : hemisphere;       // es könnte noch warst sein, das kein Vorzeichen mitgegeben wurde; dann sind wir auf der Nordhalbkugel

                direction = sDirection.equals("E") ? +1 : direction;
                direction = sDirection.isEmpty() ? +1 : direction;       // es könnte noch warst sein, das kein Vorzeichen mitgegeben wurde; dann wandern wir nach Osten

                final double latitude  = hemisphere * Double.parseDouble(sLatitude);
                final double longitude = direction  * Double.parseDouble(sLongitude);

                return new Coordinate(latitude, longitude);
            }
        }
        else if( m2.matches() )
        {
            // Same swap for degrees and minutes: with an E/W lead, groups 8, 10 and 12 hold the
            // latitude and groups 1, 3 and 5 the longitude.
            final String prefix = m2.group(1).toUpperCase();
            if( prefix.equals("E") || prefix.equals("W") )
            {
                int hemisphere = -1;
                int direction = -1;

                final String sHemisphere = m2.group(8);
                final int    latitudeDegrees = Integer.parseInt(m2.group(10));
                final double latitudeMinutes = Double.parseDouble(m2.group(12));

                final String sDirection = m2.group(1);
                final int longitudeDegrees = Integer.parseInt(m2.group(3));
                final double longitudeMinutes = Double.parseDouble(m2.group(5));

                hemisphere = sHemisphere.equals("N") ? +1 : hemisphere;
                hemisphere = sHemisphere.isEmpty() ? +1 : hemisphere;       // es könnte noch warst sein, das kein Vorzeichen mitgegeben wurde; dann sind wir auf der Nordhalbkugel

                direction = sDirection.equals("E") ? +1 : direction;
                direction = sDirection.isEmpty() ? +1 : direction;       // es könnte noch warst sein, das kein Vorzeichen mitgegeben wurde; dann wandern wir nach Osten

                // Decimal minutes are folded into degrees: 48 + 12.5 / 60 = 48.2083333, then
                // multiplied by the sign.
                final double latitude = hemisphere * (latitudeDegrees + (latitudeMinutes/60d));
                final double longitude = direction * (longitudeDegrees + (longitudeMinutes/60d));

                return new Coordinate(latitude, longitude);
            }
            else if( !prefix.equals("E") || !prefix.equals("W") )
            {
                int hemisphere = -1;
                int direction = -1;

                // Groups 2, 4, 9 and 11 only capture separators and are skipped; 3 and 5 are
                // latitude degrees and minutes, 10 and 12 the longitude ones.
                final String sHemisphere = m2.group(1);
                final int latitudeDegrees = Integer.parseInt(m2.group(3));
                final double latitudeMinutes = Double.parseDouble(m2.group(5));

                final String sDirection = m2.group(8);
                final int longitudeDegrees = Integer.parseInt(m2.group(10));
                final double longitudeMinutes = Double.parseDouble(m2.group(12));

                hemisphere = sHemisphere.equals("N") ? +1 : hemisphere;
                hemisphere = sHemisphere.isEmpty() ? +1 : hemisphere;       // es könnte noch warst sein, das kein Vorzeichen mitgegeben wurde; dann sind wir auf der Nordhalbkugel

                direction = sDirection.equals("E") ? +1 : direction;
                direction = sDirection.isEmpty() ? +1 : direction;       // es könnte noch warst sein, das kein Vorzeichen mitgegeben wurde; dann wandern wir nach Osten

                final double latitude = hemisphere * (latitudeDegrees + (latitudeMinutes/60d));
                final double longitude = direction * (longitudeDegrees + (longitudeMinutes/60d));

                return new Coordinate(latitude, longitude);
            }
        }
        else if( m3.matches() )
        {
            // With an E/W lead, groups 8 to 11 hold the latitude parts and groups 1 to 4 the
            // longitude parts; group 5 is only the fraction inside the seconds.
            final String prefix = m3.group(1).toUpperCase();
            if( prefix.equals("E") || prefix.equals("W") )
            {
                int hemisphere = -1;
                int direction = -1;

                final String sHemisphere = m3.group(8);
                final int latitudeDegrees = Integer.parseInt(m3.group(9));
                final double latitudeMinutes = Double.parseDouble(m3.group(10));
                final double latitudeSeconds = Double.parseDouble(m3.group(11));

                final String sDirection = m3.group(1);
                final int longitudeDegrees = Integer.parseInt(m3.group(2));
                final double longitudeMinutes = Double.parseDouble(m3.group(3));
                final double longitudeSeconds = Double.parseDouble(m3.group(4));

                hemisphere = sHemisphere.equals("N") ? +1 : hemisphere;
                hemisphere = sHemisphere.isEmpty() ? +1 : hemisphere;       // es könnte noch warst sein, das kein Vorzeichen mitgegeben wurde; dann sind wir auf der Nordhalbkugel

                direction = sDirection.equals("E") ? +1 : direction;
                direction = sDirection.isEmpty() ? +1 : direction;       // es könnte noch warst sein, das kein Vorzeichen mitgegeben wurde; dann wandern wir nach Osten

                // For 48° 12' 30" this gives 48 + 12 / 60 + 30 / 3600 = 48.2083333 before the sign
                // is applied.
                final double latitude = hemisphere * (latitudeDegrees + latitudeMinutes/60d + latitudeSeconds/3600d);
                final double longitude = direction * (longitudeDegrees + longitudeMinutes/60d + longitudeSeconds/3600d);

                return new Coordinate(latitude, longitude);
            }
            else if( !prefix.equals("E") || !prefix.equals("W") )
            {
                int hemisphere = -1;
                int direction = -1;

                final String sHemisphere = m3.group(1);
                final int latitudeDegrees = Integer.parseInt(m3.group(2));
                final double latitudeMinutes = Double.parseDouble(m3.group(3));
                final double latitudeSeconds = Double.parseDouble(m3.group(4));

                final String sDirection = m3.group(8);
                final int longitudeDegrees = Integer.parseInt(m3.group(9));
                final double longitudeMinutes = Double.parseDouble(m3.group(10));
                final double longitudeSeconds = Double.parseDouble(m3.group(11));

                hemisphere = sHemisphere.equals("N") ? +1 : hemisphere;
                hemisphere = sHemisphere.isEmpty() ? +1 : hemisphere;       // es könnte noch warst sein, das kein Vorzeichen mitgegeben wurde; dann sind wir auf der Nordhalbkugel

                direction = sDirection.equals("E") ? +1 : direction;
                direction = sDirection.isEmpty() ? +1 : direction;       // es könnte noch warst sein, das kein Vorzeichen mitgegeben wurde; dann wandern wir nach Osten

                final double latitude = hemisphere * (latitudeDegrees + latitudeMinutes/60d + latitudeSeconds/3600d);
                final double longitude = direction * (longitudeDegrees + longitudeMinutes/60d + longitudeSeconds/3600d);

                return new Coordinate(latitude, longitude);
            }
        }

        // Reached when none of the three patterns matches the whole upper-cased string.
        return null;
    }

    public double getLatitude()
    {
        return _latitude;
    }
    public double getLongitude()
    {
        return _longitude;
    }

    public double getUnsignedLatitude()
    {
        return _unsignedLatitude;
    }
    public double getUnsignedLongitude()
    {
        return _unsignedLongitude;
    }

    /**
     * The degree, minute and second getters return parts of the magnitude only; callers need
     * getHemisphere or getDirection for the sign.
     */
    public int getLatitudeDegrees()
    {
        return _latitudeDegrees;
    }
    public int getLatitudeMinutes()
    {
        return _latitudeMinutes;
    }
    public double getLatitudeSeconds()
    {
        return _latitudeSeconds;
    }

    public int getLongitudeDegrees()
    {
        return _longitudeDegrees;
    }
    public int getLongitudeMinutes()
    {
        return _longitudeMinutes;
    }
    public double getLongitudeSeconds()
    {
        return _longitudeSeconds;
    }

    public HEMISPHERE getHemisphere()
    {
        return _hemisphere;
    }
    public DIRECTION getDirection()
    {
        return _direction;
    }

    /**
     * Delegates with -1 as the decimal count; what that value means for rounding is decided by
     * Utils.roundToXDecimals.
     */
    public String getLatitude(final ToStringMode mode)
    {
        return getLatitude(mode, -1);
    }
    public String getLongitude(final ToStringMode mode)
    {
        return getLongitude(mode, -1);
    }


    /**
     * For a stored latitude of -48.2083333, the signed DMS mode gives -48° 12' and the rounded
     * seconds, and the hemisphere mode gives S 48° 12' with the same seconds.
     */
    public String getLatitude(final ToStringMode mode, final int decimals)
    {
        switch( mode )
        {
            case DECIMAL_DEGREES_SIGNED:
                return Utils.roundToXDecimals(_latitude, decimals);

            case DECIMAL_DEGREES_HEMISPHERE_DIRECTION:
                return (_hemisphere == HEMISPHERE.NORTH ? "N " : "S ") + Utils.roundToXDecimals(_unsignedLatitude, decimals);

            case DEGREES_MINUTES_SECONDS_SIGNED:
                // Degrees hold the magnitude, so the minus comes only from the hemisphere check,
                // never from the number itself.
                return (_hemisphere == HEMISPHERE.NORTH ? "" : "-") + _latitudeDegrees + "° " + _latitudeMinutes + "' " + Utils.roundToXDecimals(_latitudeSeconds, decimals) + "\"";

            case DEGREES_MINUTES_SECONDS_HEMISPHERE_DIRECTION:
                return (_hemisphere == HEMISPHERE.NORTH ? "N " : "S ") + _latitudeDegrees + "° " + _latitudeMinutes + "' " + Utils.roundToXDecimals(_latitudeSeconds, decimals) + "\"";
        }

        return "" + _latitude;
    }

    /**
     * Mirrors the latitude formatter, using _direction to pick E/W or the minus sign.
     */
    public String getLongitude(final ToStringMode mode, final int decimals)
    {
        switch( mode )
        {
            case DECIMAL_DEGREES_SIGNED:
                return "" + Utils.roundToXDecimals(_longitude, decimals);

            case DECIMAL_DEGREES_HEMISPHERE_DIRECTION:
                return (_direction == DIRECTION.EAST ? "E " : "W ") + Utils.roundToXDecimals(_unsignedLongitude, decimals);

            case DEGREES_MINUTES_SECONDS_SIGNED:
                return (_direction == DIRECTION.EAST ? "" : "-") + _longitudeDegrees + "° " + _longitudeMinutes + "' " + Utils.roundToXDecimals(_longitudeSeconds, decimals) + "\"";

            case DEGREES_MINUTES_SECONDS_HEMISPHERE_DIRECTION:
                return (_direction == DIRECTION.EAST ? "E " : "W ") + _longitudeDegrees + "° " + _longitudeMinutes + "' " + Utils.roundToXDecimals(_longitudeSeconds, decimals) + "\"";
        }

        return "" + _longitude;
    }

    /**
     * Joins the raw signed decimals, for example "48.2, 16.37", a form the first fromString
     * pattern also accepts.
     */
    @Override
    public String toString()
    {
        return _latitude + ", " + _longitude;
    }
}
