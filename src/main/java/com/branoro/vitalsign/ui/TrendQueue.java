package com.branoro.vitalsign.ui;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread-safe queue for storing trend data points with drawing support.
 */
public class TrendQueue {

    /**
     * Public and not final, so reassigning it changes the capacity of queues built afterwards.
     * CAPACITY_DAY is computed once at class init (4551 * 24 = 109224) and does not follow later
     * changes.
     */
    public static int CAPACITY_HOUR = 4551;
    public static int CAPACITY_DAY = CAPACITY_HOUR * 24;

    private TrendPoint _lastData;
    private ReentrantLock _locker;
    private LinkedList<TrendPoint> _dqData;
    private float _defaultVal;
    private int _capacity;
    private int _id;
    private int _downSample;
    private int _drawSize;

    /**
     * Default constructor: initializes with hourly capacity, unknown ID, no downsampling.
     */
    public TrendQueue() {
        _locker = new ReentrantLock();
        _dqData = new LinkedList<>();
        _defaultVal = 0;
        _capacity = CAPACITY_HOUR; // Default to hourly capacity
        _id = -1;
        _downSample = 1;
        _drawSize = 0;
    }

    /**
     * Gets the queue capacity.
     */
    public int Capacity() {
        return _capacity;
    }

    /**
     * Sets the queue capacity.
     */
    public void Capacity(int c) {
        // Not locked. A smaller capacity only takes effect on the next AddRange or AddData, which
        // trims the oldest points.
        _capacity = c;
    }

    /**
     * Gets the number of points to draw from the queue.
     */
    public int DrawSize() {
        return _drawSize;
    }

    /**
     * Sets the number of points to draw from the queue.
     */
    public void DrawSize(int size) {
        _drawSize = size;
    }

    /**
     * Gets the downsampling factor.
     */
    public int DownSample() {
        return _downSample;
    }

    /**
     * Sets the downsampling factor.
     */
    public void DownSample(int d) {
        _downSample =  d;
    }

    /**
     * Clears the queue.
     */
    public void Clear() {
        _locker.lock();
        try {
            _dqData.clear();
        } finally {
            _locker.unlock();
        }
    }

    /**
     * Adds a range of data points to the queue, maintaining capacity limits.
     */
    public void AddRange(List<TrendPoint> lst) {
        _locker.lock();
        try {
            for (int i = 0; i < lst.size(); i++) {
                _dqData.addLast(lst.get(i));
            }
            // Oldest points go first: adding 5000 points to an empty queue of capacity 4551 keeps
            // only the last 4551.
            if (_dqData.size() > _capacity) {
                while (_dqData.size() > _capacity) {
                    _dqData.removeFirst();
                }
            }
        } finally {
            _locker.unlock();
        }
    }

    public void AddData(float val, int status, int src) {
        _locker.lock();
        try {
            if (_dqData.size() > _capacity) {
                while (_dqData.size() > _capacity) {
                    _dqData.removeFirst();
                }
            }
            TrendPoint p = new TrendPoint();
            p.val = val;
            p.status = status;
            p.src = src ;
            _dqData.add(p);
            // Only AddData sets _lastData; points added through AddRange never become it.
            _lastData = p;
        } finally {
            _locker.unlock();
        }
    }

    public TrendPoint GetLast(){
        TrendPoint p = new TrendPoint();
        _locker.lock();
        try {
            // LinkedList.getLast throws NoSuchElementException on an empty queue; finally still
            // releases the lock.
            p = _dqData.getLast();
        } finally {
            _locker.unlock();
        }
        return p;
    }


    /**
     * Returns the current number of points in the queue.
     */
    public int DataSize() {
        _locker.lock();
        try {
            return _dqData.size();
        } finally {
            _locker.unlock();
        }
    }

    /**
     * Converts the queue to a List.
     */
    List<TrendPoint> ToArray() {
        // Taken under the lock, so later adds or trims do not change this list, but it holds the
        // same TrendPoint objects.
        List<TrendPoint> data = new ArrayList<>();
        _locker.lock();
        try {
            for (TrendPoint item : _dqData) {
                data.add(item);
            }
        } finally {
            _locker.unlock();
        }
        return data;
    }

    /**
     * Converts a subset of the queue to a List for drawing.
     */
    public List<TrendPoint> ToDrawArray() {
        List<TrendPoint> data = new ArrayList<>();
        _locker.lock();
        try {
            // With fewer points than _drawSize all are returned, otherwise the last _drawSize: 10
            // points and _drawSize 4 give indices 6 to 9. With the default _drawSize of 0 the
            // result is empty.
            if (_dqData.size() < _drawSize) {
                for (int i = 0; i < _dqData.size(); i++) {
                    data.add(_dqData.get(i));
                }
            } else {
                // the most recent _drawSize points
                for (int i = 0; i < _drawSize; i++) {
                    data.add(_dqData.get(_dqData.size() - _drawSize + i));
                }
            }
        } finally {
            _locker.unlock();
        }
        return data;
    }
}
