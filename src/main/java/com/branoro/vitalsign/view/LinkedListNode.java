/*
 * Holds one value of a doubly linked list with links to both neighbours; only this package can
 * relink nodes, as the setters are package-private.
 */
package com.branoro.vitalsign.view;

class LinkedListNode<T> {

    T value;

    LinkedListNode<T> next;
    LinkedListNode<T> prev;

    public LinkedListNode(T value)
    {
        this.value = value;
    }

    public T getValue() { return this.value; }

    public LinkedListNode<T> getPrevious() { return prev; }
    public LinkedListNode<T> getNext() { return next;}

    void setNext(LinkedListNode<T> next)
    {
        this.next = next;
    }

    void setPrev(LinkedListNode<T> prev)
    {
        this.prev = prev;
    }

}
