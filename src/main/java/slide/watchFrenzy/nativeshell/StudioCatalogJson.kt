package slide.watchFrenzy.nativeshell

/**
 * The studio catalogue that [StudioCatalog] parses: the add sections and their layer options, pickers,
 * segment presets, fonts by category, formula tag groups, choice lists, the property rows per layer
 * type and for all types, shader rows, list specs and the library's bitmap fonts.
 */
const val STUDIO_CATALOG_JSON = """
{
 "addSections": [
  {"title": "Basics", "options": [
   {"label": "Text", "icon": "text", "attrs": {"type": "text", "text": "Hello", "text_size": "40", "font": "AndroidClock"}},
   {"label": "Image", "icon": "image", "attrs": {"type": "image"}, "action": "image"},
   {"label": "Shape", "icon": "shape", "attrs": {"type": "shape", "shape": "Circle", "width": "100", "height": "100"}},
   {"label": "Rounded Rectangle", "icon": "shape", "attrs": {"type": "rounded", "width": "200", "height": "100", "radius": "20"}},
   {"label": "Group", "icon": "group", "attrs": {"type": "group"}, "gate": "groups"}
  ]},
  {"title": "Time", "options": [
   {"label": "Digital Time", "icon": "clock", "attrs": {"type": "text", "text": "{dh}:{dm}", "text_size": "90", "font": "AndroidClock"}},
   {"label": "Date", "icon": "calendar", "attrs": {"type": "text", "text": "{ddw}, {ddm} {dnm}", "text_size": "32", "font": "AndroidClock"}},
   {"label": "Hour Hand", "icon": "hands", "attrs": {"type": "image", "path": "hand_hour.png", "width": "20", "height": "120", "rotation": "{drh}"},
    "assets": {"images/hand_hour.png": "/studio/assets/hand_hour.png"}},
   {"label": "Minute Hand", "icon": "hands", "attrs": {"type": "image", "path": "hand_minute.png", "width": "14", "height": "170", "rotation": "{drm}"},
    "assets": {"images/hand_minute.png": "/studio/assets/hand_minute.png"}},
   {"label": "Markers", "icon": "markers", "attrs": {"type": "markers", "markers_shape": "Circle", "m_hour": "Medium", "m_minute": "Medium"}},
   {"label": "Numbers Ring", "icon": "ring", "attrs": {"type": "text_ring", "ring_type": "1-12", "text_size": "36", "radius": "200"}}
  ]},
  {"title": "Progress", "options": [
   {"label": "Battery Ring", "icon": "ring", "attrs": {"type": "ring", "angle": "{bl} * 3.6", "radius_outer": "182", "radius_inner": "160"}},
   {"label": "Steps Ring", "icon": "ring", "attrs": {"type": "ring", "angle": "{ssc} / {stp} * 360", "radius_outer": "182", "radius_inner": "160"}},
   {"label": "Sun Arc", "icon": "sun", "attrs": {"type": "sunarc", "width": "300", "height": "150"}, "gate": "wear"},
   {"label": "Heart Rate Chart", "icon": "chart", "attrs": {"type": "chart", "chart_type": "line", "data_points": "{!wf_h}", "width": "300", "height": "120"}, "gate": "chart"}
  ]},
  {"title": "Interactive", "options": [
   {"label": "Tap Image", "icon": "tap", "attrs": {"type": "image_tap"}, "action": "image"},
   {"label": "Photo Slot", "icon": "photo", "attrs": {"type": "photo_slot"}, "action": "image"},
   {"label": "Complication", "icon": "complication", "attrs": {"type": "complication", "defaultProvider": "EMPTY", "width": "100", "height": "100"}, "gate": "wear"}
  ]}
 ],
 "pickers": {
  "shapes": [
   {"label": "Circle", "attrs": {"shape": "Circle"}},
   {"label": "Square", "attrs": {"shape": "Square"}},
   {"label": "Triangle", "attrs": {"shape": "Triangle"}}
  ],
  "hands": [
   {"label": "Bar Hour", "image": "/studio/assets/hand_hour.png", "attrs": {"path": "hand_hour.png"}},
   {"label": "Bar Minute", "image": "/studio/assets/hand_minute.png", "attrs": {"path": "hand_minute.png"}}
  ]
 },
 "segmentPresets": [
  {"id": "bar10", "kind": "bar", "name": "Ten Bars", "src": "/studio/segments/bar10.png", "width": 400, "height": 40,
   "segments": [["1","e00c25","0","0","36","40"],["2","e00c26","40","0","36","40"],["3","e00c27","80","0","36","40"],["4","e00c28","120","0","36","40"],
    ["5","e00c29","160","0","36","40"],["6","e00c2a","200","0","36","40"],["7","e00c2b","240","0","36","40"],["8","e00c2c","280","0","36","40"],
    ["9","e00c2d","320","0","36","40"],["10","e00c2e","360","0","40","40"]]}
 ],
 "fonts": {
  "lcd": ["AndroidClock", "ClockThin"],
  "other": ["ClockBold"]
 },
 "tagGroups": [
  {"name": "Time", "icon": "clock", "tags": [
   {"tag": "{dh}", "desc": "Hour (1-12)"}, {"tag": "{dhz}", "desc": "Hour, leading zero"}, {"tag": "{dh24}", "desc": "Hour (0-23)"},
   {"tag": "{dm}", "desc": "Minute"}, {"tag": "{ds}", "desc": "Second"}, {"tag": "{da}", "desc": "AM / PM"}]},
  {"name": "Date", "icon": "calendar", "tags": [
   {"tag": "{ddw}", "desc": "Day of week"}, {"tag": "{ddm}", "desc": "Day of month"}, {"tag": "{dnm}", "desc": "Month name"},
   {"tag": "{dy}", "desc": "Year"}]},
  {"name": "Rotation", "icon": "hands", "tags": [
   {"tag": "{drh}", "desc": "Hour hand angle"}, {"tag": "{drm}", "desc": "Minute hand angle"}, {"tag": "{drs}", "desc": "Second hand angle"},
   {"tag": "{drss}", "desc": "Smooth second hand angle"}]},
  {"name": "Health", "icon": "heart", "tags": [
   {"tag": "{bl}", "desc": "Battery level (%)"}, {"tag": "{ssc}", "desc": "Step count"}, {"tag": "{stp}", "desc": "Step goal"},
   {"tag": "{shr}", "desc": "Heart rate"}]},
  {"name": "Weather", "icon": "sun", "tags": [
   {"tag": "{wct}", "desc": "Current temperature"}, {"tag": "{wh}", "desc": "Humidity"}, {"tag": "{wsr}", "desc": "Sunrise"}, {"tag": "{wss}", "desc": "Sunset"}]}
 ],
 "choices": {
  "alignment": [["tl","Top left"],["tc","Top centre"],["tr","Top right"],["cl","Centre left"],["cc","Centre"],["cr","Centre right"],["bl","Bottom left"],["bc","Bottom centre"],["br","Bottom right"]],
  "display": [["bd","Always"],["b","Bright only"],["d","Dim only"]],
  "tap_action": [["","None"],["sw_stopwatch","Stopwatch"],["sw_timer","Timer"],["sw_alarm","Alarm"],["sw_calendar","Calendar"],["play_sound:","Play a sound"]],
  "transform": [["n","None"],["u","UPPERCASE"],["l","lowercase"]],
  "outline": [["","None"],["thin","Thin"],["thick","Thick"]],
  "shadow": [["","None"],["soft","Soft"],["hard","Hard"]],
  "curve_dir": [["Up","Up"],["Down","Down"]],
  "ring_type": [["1-12","1 to 12"],["0-60","0 to 60"],["I-XII","I to XII"]],
  "rotated_text": [["n","Upright"],["y","Rotated"]],
  "end_style": [["round","Round"],["flat","Flat"]],
  "is_clockwise": [["Y","Clockwise"],["N","Anticlockwise"]],
  "reveal_direction": [["CW","Clockwise"],["LtoR","Left to right"],["RtoL","Right to left"],["TtoB","Top to bottom"],["BtoT","Bottom to top"]],
  "chart_type": [["line","Line"],["bar","Bar"]],
  "data_points": [["{!wf_h}","Weather forecast (hours)"],["{!wf_d}","Weather forecast (days)"],["{!hr_h}","Heart rate (hours)"]],
  "defaultProvider": [["EMPTY","None"],["STEP_COUNT","Steps"],["WATCH_BATTERY","Battery"],["NEXT_EVENT","Next event"],["SUNRISE_SUNSET","Sunrise / sunset"]],
  "sunarc_bg_color": [["night","Night sky"],["day","Day sky"],["none","None"]],
  "current_pos": [["m","Marker"],["l","Line"],["n","None"]],
  "m_hour": [["None","None"],["Small","Small"],["Medium","Medium"],["Large","Large"]],
  "m_minute": [["None","None"],["Small","Small"],["Medium","Medium"],["Large","Large"]],
  "markers_shape": [["Circle","Circle"],["Square","Square"]],
  "shape": [["Circle","Circle"],["Square","Square"],["Triangle","Triangle"]],
  "daylight_map": [["map1","World"],["map2","Night lights"]],
  "orientation": [["v","Vertical"],["h","Horizontal"]],
  "series": [["ddw","Days of the week"],["dnm","Months"]],
  "dow_start": [["1","Sunday"],["2","Monday"]],
  "shader": [["","None"],["glow","Glow"],["blur","Blur"]]
 },
 "propRows": {
  "text": [
   {"key": "text_size", "label": "Text Size", "kind": "stepper", "min": 1, "max": 1000, "def": 40},
   {"key": "font", "label": "Font", "kind": "font"},
   {"key": "transform", "label": "Text Transform", "kind": "choice", "def": "n"},
   {"key": "outline", "label": "Text Outline", "kind": "choice", "def": ""},
   {"key": "shadow", "label": "Text Shadow", "kind": "choice", "def": ""}
  ],
  "shape": [
   {"key": "shape", "label": "Shape Type", "kind": "choice", "def": "Circle"}
  ],
  "markers": [
   {"key": "markers_shape", "label": "Markers Layout", "kind": "choice", "def": "Circle"},
   {"key": "m_hour", "label": "Hour Markers", "kind": "choice", "def": "Medium"},
   {"key": "m_minute", "label": "Minute Markers", "kind": "choice", "def": "Medium"},
   {"key": "shape", "label": "Markers Shape", "kind": "choice", "list": "markers_shape", "def": "Square"}
  ],
  "segments": [
   {"key": "pct_complete", "label": "Progress (%)", "kind": "formula"},
   {"key": "reveal_direction", "label": "Direction", "kind": "choice", "def": "CW", "when": {"segmentation": ["reveal"]}},
   {"key": "reveal_count", "label": "Slices", "kind": "stepper", "min": 2, "max": 120, "def": 12, "when": {"segmentation": ["reveal"]}},
   {"key": "color2", "label": "Off Color", "kind": "colour"},
   {"key": "outside_opacity", "label": "Off Opacity", "kind": "stepper", "min": 0, "max": 100, "def": 100}
  ],
  "image_tap": [
   {"key": "paths", "label": "Frames", "kind": "list", "spec": "frames"}
  ]
 },
 "commonProps": [
  {"key": "skew_x", "label": "Skew X", "kind": "stepper", "min": -89, "max": 89, "def": 0},
  {"key": "skew_y", "label": "Skew Y", "kind": "stepper", "min": -89, "max": 89, "def": 0},
  {"key": "Ambient.color", "label": "Dim Color", "kind": "colour"},
  {"key": "Ambient.opacity", "label": "Dim Opacity", "kind": "stepper", "min": 0, "max": 100, "def": 100},
  {"key": "shader", "label": "Shader", "kind": "choice", "def": "", "wear": true},
  {"key": "tap_action", "label": "Tap Action", "kind": "choice", "def": ""}
 ],
 "shaders": {
  "glow": [
   {"key": "glow_radius", "label": "Glow Radius", "kind": "stepper", "min": 0, "max": 50, "def": 8},
   {"key": "glow_color", "label": "Glow Color", "kind": "colour", "def": "ffffff"}
  ],
  "blur": [
   {"key": "blur_radius", "label": "Blur Radius", "kind": "stepper", "min": 0, "max": 50, "def": 4}
  ]
 },
 "listSpecs": {
  "frames": {"default": "", "fields": [
   {"i": 0, "label": "Image", "kind": "image"}
  ]}
 },
 "bitmapFonts": []
}
"""
