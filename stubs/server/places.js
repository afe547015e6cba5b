// Replacement for the app's cloud server: the place list (stubs/places.json, shared with the
// Places stand-in), place matching, time zones, and the timeloc / geocoding answers.
'use strict';
const fs = require('node:fs');
const path = require('node:path');

const PLACES = JSON.parse(fs.readFileSync(path.join(__dirname, '..', 'places.json'), 'utf8'));

const COUNTRY_ALIASES = { usa: 'united states', us: 'united states', 'u.s.a.': 'united states', uk: 'united kingdom', 'great britain': 'united kingdom' };
const clean = (s) => decodeURIComponent(String(s == null ? '' : s).replace(/\+/g, ' ').replace(/%(?![0-9a-f]{2})/gi, '%25')).trim().toLowerCase();
const normCountry = (c) => { const k = clean(c); return COUNTRY_ALIASES[k] || k; };
const slug = (s) => String(s).toLowerCase().replace(/[^a-z0-9]+/g, '-').replace(/^-|-$/g, '');

/** Place id used by the geocoding answers: slug of "name state country", e.g. "new-york-ny-united-states". */
const placeId = (p) => slug(`${p.name} ${p.state} ${p.country}`);
/** The country as the app sends it after its own mapping (the geocoder's "United States" becomes "USA"). */
const appCountry = (p) => (p.country === 'United States' ? 'USA' : p.country);

/** Finds places by city (and state/country when given). Returns an array, best matches first. */
function findPlaces(city, state, country) {
  const c = clean(city), s = clean(state), k = country ? normCountry(country) : '';
  let hits = PLACES.filter((p) => clean(p.name) === c && (!k || clean(p.country) === k));
  if (s && hits.length > 1) {
    const byState = hits.filter((p) => clean(p.state) === s);
    if (byState.length) hits = byState;
  }
  return hits;
}
const findPlace = (city, state, country) => findPlaces(city, state, country)[0] || null;

function nearestPlace(lat, lng) {
  let best = null, bestD = Infinity;
  for (const p of PLACES) {
    const d = (p.latitude - lat) ** 2 + ((p.longitude - lng) * Math.cos(lat * Math.PI / 180)) ** 2;
    if (d < bestD) { bestD = d; best = p; }
  }
  return best;
}

// ---- time zones (Intl has the full tz database) ----
const fmtCache = new Map();
function tzOffsetMinutes(tz, ms) {
  let f = fmtCache.get(tz);
  if (!f) {
    f = new Intl.DateTimeFormat('en-US', { timeZone: tz, hourCycle: 'h23', year: 'numeric', month: 'numeric', day: 'numeric', hour: 'numeric', minute: 'numeric', second: 'numeric', era: 'short' });
    fmtCache.set(tz, f);
  }
  const p = {};
  for (const x of f.formatToParts(new Date(ms))) p[x.type] = x.value;
  const year = p.era === 'BC' || p.era === 'B' ? 1 - Number(p.year) : Number(p.year);
  const wall = utcMs(year, Number(p.month), Number(p.day), Number(p.hour) % 24, Number(p.minute), Number(p.second));
  return Math.round((wall - Math.floor(ms / 1000) * 1000) / 60000);
}
function utcMs(y, mo, d, h = 0, mi = 0, s = 0) {
  const dt = new Date(0);
  dt.setUTCFullYear(y, mo - 1, d);
  dt.setUTCHours(h, mi, s, 0);
  return dt.getTime();
}
function standardOffset(tz, year) {
  return Math.min(tzOffsetMinutes(tz, utcMs(year, 1, 1, 12)), tzOffsetMinutes(tz, utcMs(year, 7, 1, 12)));
}
/**
 * Local clock time at a place → UTC milliseconds. opts.dst (boolean) forces daylight time on or off,
 * opts.lmt uses local mean time from the longitude. Returns {ms, offset (minutes east), dst}.
 */
function localToUtc(y, mo, d, h, mi, place, opts = {}) {
  const wall = utcMs(y, mo, d, h, mi);
  if (opts.lmt) {
    const offset = place.longitude * 4;
    return { ms: wall - offset * 60000, offset, dst: false };
  }
  const tz = place.timeZone;
  let offset = tzOffsetMinutes(tz, wall);
  let ms = wall - offset * 60000;
  const o2 = tzOffsetMinutes(tz, ms);
  if (o2 !== offset) { offset = o2; ms = wall - offset * 60000; }
  const std = standardOffset(tz, y);
  if (typeof opts.dst === 'boolean') {
    offset = std + (opts.dst ? 60 : 0);
    ms = wall - offset * 60000;
  }
  return { ms, offset, dst: offset > std };
}
/** UTC milliseconds → local wall clock parts at a time zone (IANA name or fixed minutes). */
function utcToLocal(ms, tzOrOffset) {
  const off = typeof tzOrOffset === 'number' ? tzOrOffset : tzOffsetMinutes(tzOrOffset, ms);
  const d = new Date(ms + off * 60000);
  return { y: d.getUTCFullYear(), mo: d.getUTCMonth() + 1, d: d.getUTCDate(), h: d.getUTCHours(), mi: d.getUTCMinutes(), wd: d.getUTCDay(), offset: off };
}

// ---- timeloc: plain-text place check read by VerifyCloudLocationTask ----
function timeloc(country, state, city) {
  if (!clean(city)) return 'error: no city given';
  const hits = findPlaces(city, state, country);
  if (hits.length === 1 || (hits.length > 1 && clean(state))) return `success:${hits[0].latitude},${hits[0].longitude}`;
  if (hits.length > 1) return 'select:' + hits.map((p) => `${p.name} ${p.state}`).join(';');
  const k = normCountry(country);
  const sameCountry = PLACES.filter((p) => clean(p.country) === k);
  if (!sameCountry.length) return 'error: unknown country';
  const sameState = clean(state) ? sameCountry.filter((p) => clean(p.state) === clean(state)) : [];
  return 'select:' + (sameState.length ? sameState : sameCountry).map((p) => p.name).join(';');
}

// ---- geocoding, in the shape of the Google Geocoding JSON that LocationsChooserDialog reads ----
function geocodeResult(p) {
  return {
    place_id: placeId(p),
    formatted_address: `${p.name}, ${p.state}, ${p.country}`,
    address_components: [
      { long_name: p.name, short_name: p.name, types: ['locality', 'political'] },
      { long_name: p.state, short_name: p.state, types: ['administrative_area_level_1', 'political'] },
      { long_name: p.country, short_name: p.country === 'United States' ? 'US' : p.country, types: ['country', 'political'] },
    ],
    geometry: { location: { lat: p.latitude, lng: p.longitude }, location_type: 'APPROXIMATE' },
    types: ['locality', 'political'],
  };
}
function matchText(p, text) {
  const t = clean(text).replace(/,/g, ' ').split(/\s+/).filter(Boolean);
  const hay = clean(`${p.name} ${p.state} ${p.country} ${appCountry(p)}`);
  return t.length > 0 && t.every((w) => hay.includes(w));
}
/** query: {place_id} (placeId slug, list index, or place name) or {address} (free text). */
function geocode(query) {
  let hits = [];
  if (query.place_id != null && query.place_id !== '') {
    const id = String(query.place_id);
    hits = PLACES.filter((p, i) => placeId(p) === slug(id) || String(i) === id || clean(p.name) === clean(id) || slug(p.name) === slug(id));
  } else if (query.address) {
    const exact = PLACES.filter((p) => clean(query.address).startsWith(clean(p.name)) && matchText(p, query.address));
    hits = exact.length ? exact : PLACES.filter((p) => matchText(p, query.address));
  }
  return hits.length ? { status: 'OK', results: hits.map(geocodeResult) } : { status: 'ZERO_RESULTS', results: [] };
}
function autocomplete(input) {
  const t = clean(input);
  const hits = t ? PLACES.filter((p) => clean(`${p.name}, ${p.state}, ${p.country}`).includes(t) || clean(p.name).startsWith(t)) : [];
  return {
    status: hits.length ? 'OK' : 'ZERO_RESULTS',
    predictions: hits.map((p) => ({ description: `${p.name}, ${p.state}, ${p.country}`, place_id: placeId(p) })),
  };
}

module.exports = { PLACES, findPlace, findPlaces, nearestPlace, placeId, appCountry, tzOffsetMinutes, standardOffset, localToUtc, utcToLocal, utcMs, timeloc, geocode, autocomplete };
