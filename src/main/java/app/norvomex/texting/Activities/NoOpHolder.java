/*
 * Empty class declaring no fields, methods or constructors.
 */
package app.norvomex.texting.Activities;

class NoOpHolder {
}
