/*
 * Answers elevation queries from tiles held by the shared HgtRepo instance. It returns a result at
 * once when the tile is loaded; otherwise it asks the repo to fetch the tile and queues the
 * request. The pending list is guarded by its own monitor. When the repo reports a tile through
 * onTileLoaded, the matching queued requests are removed and their results go to a weakly held
 * Listener. A policy that does not keep pending requests first empties the queue, and tells the
 * repo about each queued tile other than the new one. Optionally, local terrain variation is
 * measured by sampling a grid around the point.
 */
package com.selrovio.barometer.elevation;

import android.location.Location;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class HgtReader implements HgtRepo.TileListener
{
    /**
     * Keeps the original point, radius and policy, so a full result can be built when the tile
     * arrives.
     */
    public static class PendingRequest
    {
        LatLng location;
        double radius;
        FetchPolicy fetchPolicy;

        PendingRequest(LatLng location, double radius, FetchPolicy fetchPolicy)
        {
            this.location = location;
            this.radius = radius;
            this.fetchPolicy = fetchPolicy;
        }
    }

    /**
     * radius and variation stay NaN when unknown, and elevation is NaN for Downloading and Fail
     * results.
     */
    public static class Result
    {
        public LatLng location;
        public double radius = Double.NaN;
        public ResultStatus status;
        public double variation = Double.NaN;
        public double elevation;

        Result(LatLng location, double radius, ResultStatus status, double elevation)
        {
            this.location = location;
            this.status = status;
            this.elevation = elevation;
            this.radius = radius;
        }

        Result(LatLng location, ResultStatus status)
        {
            this.location = location;
            this.status = status;
            this.elevation = Double.NaN;
        }
    }

    public enum ResultStatus {OK, NoValue, Downloading, Fail}

    private static String TAG = "HgtReader";
    private LinkedList<PendingRequest> pending = new LinkedList<>();
    /**
     * Held weakly so this reader does not keep its listener reachable; once the listener is
     * collected, results are silently dropped.
     */
    private WeakReference<Listener> listener = new WeakReference<>(null);

    public HgtReader()
    {
        // Registering here means onTileLoaded receives the repo's tile notifications for the
        // lifetime of this reader.
        HgtRepo.getInstance().addTileListener(this);
    }

    public void setListener(Listener listener)
    {
        this.listener = new WeakReference<>(listener);
    }

    private void notifyListener(Result result)
    {
        Listener listener = this.listener.get();
        if (listener != null)
            listener.onResult(result);
    }

    public Result requestElevation(Location location, FetchPolicy fetchPolicy)
    {
        // The fix's horizontal accuracy in meters becomes the radius used for the variation
        // search.
        return requestElevation(new LatLng(location), location.getAccuracy(), fetchPolicy);
    }

    public Result requestElevation(LatLng location, double radius, FetchPolicy fetchPolicy)
    {
        Result result = null;
        HgtRepo repo = HgtRepo.getInstance();
        DemTile.TileLatLng tile = new DemTile.TileLatLng(location);

        synchronized (pending)
        {
            // Queued entries for the same tile as this request are dropped without being reported
            // as skipped, since that tile is wanted again; a tile with several queued entries is
            // reported once per entry.
            if (!fetchPolicy.keepPending())
            {
                for(PendingRequest request: pending)
                {
                    DemTile.TileLatLng pendingTile = new DemTile.TileLatLng(request.location);
                    if (!pendingTile.equals(tile))
                    {
                        // pendingTile is completely irrelevant now
                        repo.onTileSkipped(pendingTile);
                    }
                }
                pending.clear();
            }
        }

        DemTile demTile = repo.getTile(tile);
        if (demTile != null)
        {
            double elevation = demTile.elevationAt(location);
            // Double.compare is used because NaN == NaN is false, while compare treats two NaNs as
            // equal, so a NaN elevation becomes NoValue.
            ResultStatus status = (Double.compare(elevation, DemTile.NO_VALUE) == 0? ResultStatus.NoValue: ResultStatus.OK);

            result = new Result(location, radius, status, elevation);
        }
        else if (fetchPolicy.allowDownload())
        {
            boolean putOnTop = fetchPolicy.priority();

            synchronized (pending)
            {
                // Holding the lock across requestTile and the insertion means an onTileLoaded on
                // another thread waits until the entry is in the list; priority entries go first,
                // so they are answered before older entries for the same tile.
                boolean requested = repo.requestTile(tile, putOnTop ? HgtRepo.Mode.CACHE_PRIORITY: HgtRepo.Mode.CACHE);

                if (requested)
                {
                    if (putOnTop)
                        pending.addFirst(new PendingRequest(location, radius, fetchPolicy));
                    else
                        pending.addLast(new PendingRequest(location, radius, fetchPolicy));

                    result = new Result(location, ResultStatus.Downloading);
                }
            }
        }

        // Fail covers both a missing tile with download not allowed and a request the repo
        // refused; variation is only added to OK results.
        if (result == null)
            result = new Result(location, ResultStatus.Fail);
        else if (result.status == ResultStatus.OK && fetchPolicy.wantsVariation())
            computeVariation(result);

        return result;
    }

    /**
     * Takes the largest deviation from the centre elevation over a square grid spanning the radius
     * on each side. For a radius of 100 m: steps = ceil(200/60) = 4, sw = 5, giving 25 samples 50
     * m apart. A radius of 10 m is raised to 30, which gives steps = 1 and just the four corners
     * 60 m apart. variation stays NaN when the radius is unknown, zero or above 500 m, or when the
     * centre tile is not loaded.
     */
    private void computeVariation(Result result)
    {
        // Do not count altitude variation for horizontal scale > 500m
        if (Double.isNaN(result.radius) || result.radius<=0 || result.radius>500)
            return;

        HgtRepo repo = HgtRepo.getInstance();
        DemTile tile =
                repo.getTile(new DemTile.TileLatLng(result.location));
        if (tile == null)
            return;

        final double radius = Math.max(result.radius, 30.0);    // compute variation at least on the 60m scale
        long steps = (long) Math.ceil(radius*2/60);     // search step is 60m
        final long sw = 1 + steps;

        // Meters are turned into degrees using the central tile's size, so the neighbouring tiles'
        // slightly different scale is ignored.
        final double lonStep = radius/tile.getWidthMeters()*2.0/steps; // step in degrees, from the tile size in meters
        final double latStep = radius/tile.getHeightMeters()*2.0/steps;

        double minAltitude = result.elevation;
        double maxAltitude = result.elevation;

        // Only one neighbour is cached, so a box over a tile corner that alternates between
        // neighbours looks each one up again when it switches.
        DemTile otherTile = null;   // last tile looked up outside the central one

        double lat = result.location.mLat - radius/tile.getHeightMeters();        // start at the lower-left corner of the search box
        for (int j=0; j<sw; j++)
        {
            double lon = result.location.mLon - radius/tile.getWidthMeters();
            for (int i=0; i<sw; i++)
            {
                DemTile lookupTile;
                if (tile.origin.contains(lat, lon))
                {
                    lookupTile = tile;
                }
                else if (otherTile != null && otherTile.origin.contains(lat, lon))
                {
                    lookupTile = otherTile;
                }
                else
                {
                    // getTile can return null for a neighbour that is not loaded, and those
                    // samples are then skipped.
                    otherTile = repo.getTile(new DemTile.TileLatLng(lat, lon));
                    lookupTile = otherTile;
                }

                if (lookupTile != null)
                {
                    double alt = lookupTile.elevationAt(lat, lon);
                    // NaN samples, meaning voids or points outside the grid, do not count toward
                    // the range.
                    if (!Double.isNaN(alt))
                    {
                        minAltitude = Math.min(minAltitude, alt);
                        maxAltitude = Math.max(maxAltitude, alt);
                    }
                }
                lon += lonStep;
            }
            lat += latStep;
        }
        // Min and max start at the centre elevation, so the result is never negative; centre 500,
        // min 480 and max 530 give 30, not the full 50.
        result.variation = Math.max(maxAltitude - result.elevation, result.elevation - minAltitude);
    }

    @Override
    public void onTileLoaded(DemTile tile)
    {
        // An EmptyTile stands for a tile the repo could not supply, and every request waiting on
        // it fails.
        boolean isAbsent = (tile instanceof HgtRepo.EmptyTile);
        ArrayList<Result> results = new ArrayList<>();

        synchronized (pending)
        {
            Iterator<PendingRequest> iterator = pending.iterator();
            while (iterator.hasNext())
            {
                PendingRequest request = iterator.next();

                // Because contains is inclusive, a request exactly on a tile's north or east edge
                // can be answered by whichever adjacent tile loads first.
                if (tile.origin.contains(request.location))
                {
                    iterator.remove();
                    if (isAbsent)
                    {
                        results.add(new Result(request.location, ResultStatus.Fail));
                    }
                    else
                    {
                        double elevation = tile.elevationAt(request.location);
                        ResultStatus status = (Double.compare(elevation, DemTile.NO_VALUE) == 0? ResultStatus.NoValue: ResultStatus.OK);
                        Result result = new Result(request.location, request.radius, status, elevation);

                        if (request.fetchPolicy.wantsVariation())
                            computeVariation(result);

                        results.add(result);
                        // no break: other pending requests may match this tile too
                    }
                }
            }
        }

        // Results are gathered under the lock and delivered after it is released, so listener code
        // never runs while the pending list is locked.
        for(Result result: results)
            notifyListener(result);
    }

    /**
     * Receives only results of requests that waited for a download; immediate results are returned
     * by requestElevation.
     */
    public interface Listener
    {
        void onResult(Result result);
    }
}
