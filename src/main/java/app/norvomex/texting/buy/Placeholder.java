/*
 * Declares an empty package-private class with no members.
 */
package app.norvomex.texting.buy;

class Placeholder
{
}
